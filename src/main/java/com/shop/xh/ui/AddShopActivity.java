/*
 * Creates or edits one shop item stored as an ECGoods cloud object, along with its banner,
 * categories, specifications and detail entries. onCreate builds the views and starts three
 * independent queries: one fills the category wheel maps, one loads an existing item when an
 * objectId extra is given, and one turns the store's custom categories into cateModels. Child
 * activities return detail entries, spec lists and parameters through onActivityResult, which adds
 * them to storyList, specList and models. The title bar's done action checks the form, then an
 * AsyncTask saves the banner, categories, specs and detail objects before its onPostExecute fills
 * and saves the item. While the shared ProgressDialog is showing, the back key and the title bar
 * actions do nothing.
 */
package com.shop.xh.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.common.ConstValue;
import com.shop.xh.model.SpecModel;
import com.shop.xh.model.SpecSetModel;
import com.shop.xh.model.StoryModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.ImageViewWithProgress;
import com.shop.xh.view.PhotoDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;

/**
 * Handles clicks for the banner image, the category text, the spec row and the add-detail row. The
 * title bar buttons get their own anonymous listeners in initView.
 */
public class AddShopActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so each value
	 * must stay distinct from the others.
	 */
	private static final int ADD_TEXT = 250;
	private static final int ADD_BACKGROUND_PHOTO = 101;
	private static final int ADD_BACKGROUND_TAKE = 100;
	private static final int ADD_PHOTO_WALL = 300;
	private static final int EDIT_DETAIL_STORY = 330;
	private static final int ADD_SPEC = 340;
	private static final int ADD_SPEC_LIST = 341;
	/**
	 * These wheels are created only when the category dialog opens. updateMainCates and
	 * updateDetailCates read them, so neither may run before that dialog exists.
	 */
	private WheelView mGroupWheel, mMainCateWheel, mDetailCateWheel;
	private TextView mTextCategory;
	private EditText mEditName ,mEditInventory, mEditLocal;
	private EditText mOriginalPrice,mDiscountPrice,mEditFreight;
	private LinearLayout addStory,mshopaddxinxi;
	private RelativeLayout banner;
	/**
	 * backAVFile is the banner already on the server, either loaded in edit mode or saved during
	 * upload. backFile is a local picture that has not been uploaded yet.
	 */
	private AVFile backAVFile;
	private ImageView imageView;
	/**
	 * Reused for most child-activity launches. Each launch overwrites it before use.
	 */
	private Intent intent;
	private File backFile;
	private TitleRelativeLayout titleBar;
	private StoryAdapter adapter;
	/**
	 * storyList backs dragList through StoryAdapter. Entries that carry an objectId came from the
	 * server, and those without one are new and get uploaded.
	 */
	private ArrayList<StoryModel> storyList = new ArrayList<>();
	private ArrayList<StoryModel> copyList = new ArrayList<>();
	private ArrayList<SpecSetModel> specList = new ArrayList<>();
	private LinearLayout imageThumd;
	private ProgressDialog dialog;
	private ScrollView scrollView;
	/**
	 * storyAVObjects is rebuilt on every upload in storyList order. copyAVObjects keeps the server
	 * objects loaded in edit mode, so unchanged entries can be matched and reused instead of saved
	 * again.
	 */
	private ArrayList<AVObject> storyAVObjects = new ArrayList<>();
	private ArrayList<AVObject> copyAVObjects = new ArrayList<>();
	/**
	 * Filled from the loaded item in edit mode, or by the cateName lookups during upload.
	 * onPostExecute refuses to save while either one is null.
	 */
	private AVObject mainCate;
	private AVObject detailCate;
	/**
	 * Stays null for a new item until onPostExecute creates the ECGoods object.
	 */
	private AVObject goodsObject;
	/**
	 * Set by the store query in initDatas. The upload writes the rebuilt customCates list into it.
	 */
	private AVObject storeObject;
	private String objectId;
	/**
	 * True when no objectId extra was given. Only then does onPostExecute write the default
	 * counters and status.
	 */
	private boolean isFirst;
	private ArrayList<AVObject> specObjects;
	private LinearListView dragList;
	/**
	 * Parameters returned by SpecDetailActivity, or parsed from the item's parameters JSON in edit
	 * mode. They are saved unchanged as the parameters field.
	 */
	private ArrayList<SpecModel> models;
	private List<AVObject> customCates;
	/**
	 * One entry per ECCustomCate of the store. It is built in the background task of the store
	 * query and extended during upload.
	 */
	private ArrayList<CateModel> cateModels;
	/**
	 * Visible from initView until the store's custom categories have loaded.
	 */
	private RelativeLayout progressBar;

	/**
	 * The top wheel. Its labels are the keys of mMainCateMap, and mDetailCateMap is keyed by main
	 * category name.
	 */
	private String mGroupData[] = { "商城","动漫" };

	/**
	 * Maps a group label from mGroupData to the main category names shown in the middle wheel. It
	 * is filled by the category query in initDatas.
	 */
	private Map<String, String[]> mMainCateMap = new HashMap<>();

	/**
	 * Maps a main category name to its detail category names for the third wheel. Main categories
	 * without usable detail names have no key here.
	 */
	private Map<String, String[]> mDetailCateMap = new HashMap<>();

	/**
	 * The current wheel selections. The upload, the spec row and the add-detail row all read them.
	 */
	private String mCurrentGroupName;

	private String mCurrentMainCateName;

	/**
	 * Starts as "", so the done action rejects the form until a detail category is set by a wheel
	 * or by the loaded item.
	 */
	private String mCurrentDetailCateName = "";
	
	/**
	 * Views must be bound before initDatas, because its callbacks write into the text fields, the
	 * image and the progress bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_shop);
		initView();
		initDatas();
	}

	private void initView() {
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		dragList = (LinearListView)findViewById(R.id.dragList);
		mshopaddxinxi = (LinearLayout)findViewById(R.id.mshopaddxinxi);
		mEditLocal = (EditText)findViewById(R.id.mEditLocal);
		mEditFreight = (EditText)findViewById(R.id.mEditFreight);
		mEditInventory = (EditText)findViewById(R.id.mEditInventory);
		mTextCategory = (TextView)findViewById(R.id.mTextCategory);
		mDiscountPrice = (EditText)findViewById(R.id.mDiscountPrice);
		mOriginalPrice = (EditText)findViewById(R.id.mOriginalPrice);
		mEditName = (EditText)findViewById(R.id.mEditName);
		banner = (RelativeLayout)findViewById(R.id.banner);
		imageThumd = (LinearLayout)findViewById(R.id.imageThumd);
		imageView = (ImageView) findViewById(R.id.imageView);
		titleBar = (TitleRelativeLayout)findViewById(R.id.titleBar);
		addStory = (LinearLayout)findViewById(R.id.addStory);
		progressBar = (RelativeLayout)findViewById(R.id.progressBar);
		// Stays visible until the store query callback or its background task hides it. On a query
		// error it is never hidden.
		progressBar.setVisibility(View.VISIBLE);
		mTextCategory.setOnClickListener(this);
		mshopaddxinxi.setOnClickListener(this);
		addStory.setOnClickListener(this);
		imageView.setOnClickListener(this);
		// Closing is ignored while the upload dialog is showing, so the activity is not finished
		// in the middle of a save.
		titleBar.setImageOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					return;
				}
				finish();
			}
		});
		// The done action: checks, then the upload task, then the item save.
		titleBar.addTextView("完成", new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					return;
				}
				// An item whose status is 3 cannot be changed from here. A new item has no
				// goodsObject yet, so this check does not apply to it.
				if(goodsObject != null) {
					if(goodsObject.getInt("status") == 3) {
						MainUtils.showToast(getApplication(),"您正在闪购中，无法修改");
						return;
					}
				}
				// Each check shows a toast and returns before anything is uploaded. The checks run
				// in this order, so the user sees only the first missing field.
				if(TextUtils.isEmpty(mEditFreight.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请设置邮费");
					return;
				}
				if(TextUtils.isEmpty(mDiscountPrice.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填写商品折扣价");
					return;
				}
				if(backAVFile == null && (backFile == null || !backFile.exists())) {
					MainUtils.showToast(getApplication(),"请上传商品图");
					return;
				}
				if(TextUtils.isEmpty(mOriginalPrice.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填写价格");
					return;
				}
				if(TextUtils.isEmpty(mEditName.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填写商品名");
					return;
				}
				if(TextUtils.isEmpty(mEditInventory.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填库存");
					return;
				}
				if(TextUtils.isEmpty(mEditLocal.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填写地址");
					return;
				}
				// Both the main category and the detail category must be chosen. mCurrentDetailCateName
				// is "" when the main category has no detail categories.
				if(mCurrentMainCateName == null || mCurrentDetailCateName == null || TextUtils.isEmpty(mCurrentMainCateName.trim()) || TextUtils.isEmpty(mCurrentDetailCateName.trim())) {
					MainUtils.showToast(getApplication(),"请选择分类");
					return;
				}
				// Besides showing progress, this dialog is the busy flag that the back key, the
				// title bar actions and onDestroy all check.
				dialog = new ProgressDialog(AddShopActivity.this);
				dialog.setMessage("正在上传……");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				// doInBackground makes blocking cloud calls and returns an Exception to stop the
				// save. onPostExecute runs on the UI thread and builds and saves the item.
				new AsyncTask<Void, Void, Exception>() {
					@Override
					protected Exception doInBackground(Void... params) {
						// A new local picture replaces the uploaded banner. The old AVFile is
						// deleted before the new one is saved. An error leaves no banner, so the
						// check in onPostExecute stops the save.
						if(backFile != null && backFile.exists()) {
							// The previous banner file is deleted before a new one is saved under
							// the name banner.jpg. If anything fails, backAVFile is set to null,
							// so onPostExecute stops at the banner check.
							try {
								if (backAVFile != null) {
									backAVFile.delete();
								}
								backAVFile = AVFile.withFile("banner.jpg", backFile);
								backAVFile.save();
							} catch (Exception e) {
								e.printStackTrace();
								backAVFile = null;
							}
						}
						// Takes the first ECGoodsCate whose cateName matches and flags it with
						// hasGood. That flag is saved in the background and not waited for. On an
						// AVException, mainCate keeps its earlier value.
						if(mCurrentMainCateName != null && !TextUtils.isEmpty(mCurrentMainCateName)) {
							AVQuery<AVObject> query = AVQuery.getQuery("ECGoodsCate");
							query.whereEqualTo("cateName", mCurrentMainCateName);
							try {
								mainCate = query.find().get(0);
								mainCate.put("hasGood", true);
								mainCate.saveInBackground();
							} catch (AVException e) {
								e.printStackTrace();
							}
						}
						// Same lookup and hasGood flag for the detail category, on ECDetailCate.
						if(mCurrentDetailCateName != null && !TextUtils.isEmpty(mCurrentDetailCateName)) {
							AVQuery<AVObject> query = AVQuery.getQuery("ECDetailCate");
							query.whereEqualTo("cateName", mCurrentDetailCateName);
							try {
								detailCate = query.find().get(0);
								detailCate.put("hasGood", true);
								detailCate.saveInBackground();
							} catch (AVException e) {
								e.printStackTrace();
							}
						}
						// cateModels is null when the store had no custom categories, or when
						// their loading had not finished.
						if(cateModels == null) {
							cateModels = new ArrayList<>();
						}
						// When the store already has this main category, the detail is appended
						// only if its name is missing. The ECCustomCate detailCate list is then
						// rebuilt from every DetailCate object. Example: the store has A with [x];
						// choosing A/y saves A's detailCate as [x, y].
						if(isContainMainCate(cateModels,mCurrentMainCateName)) {
							CateModel oldModel = getModelFromString(cateModels,mCurrentMainCateName);
							if(!isContainDetailCate(oldModel.getDetailList(),mCurrentDetailCateName)) {
								AVObject obj = oldModel.getObject();
								DetailCate model = new DetailCate();
								model.setObject(detailCate);
								model.setCateName(mCurrentDetailCateName);
								oldModel.getDetailList().add(model);
								obj.put("detailCate",getDetailObject(oldModel.getDetailList()));
								try {
									obj.save();
								} catch (AVException e) {
									e.printStackTrace();
								}
							}
						}else {
							// Otherwise a new ECCustomCate with this single detail is saved. The
							// store's customCates are then rewritten from all cateModels. Example:
							// with only A stored, choosing B/z makes customCates [A, B].
							AVObject object = new AVObject("ECCustomCate");
							ArrayList<AVObject> detailCates = new ArrayList<>();
							detailCates.add(detailCate);
							object.put("detailCate",detailCates);
							object.put("mainCate",mainCate);
							try {
								object.save();
								CateModel cates = new CateModel();
								cates.setObject(object);
								cates.setMainCate(mCurrentMainCateName);
								DetailCate detail = new DetailCate();
								detail.setObject(detailCate);
								detail.setCateName(mCurrentDetailCateName);
								cates.setDetailList(new ArrayList<DetailCate>());
								cates.getDetailList().add(detail);
								cateModels.add(cates);
								storeObject.put("customCates", getAVObject(cateModels));
								storeObject.save();
							} catch (AVException e) {
								e.printStackTrace();
							}
						}
						// Every upload creates new ECGoodsSpecification objects. Options that
						// already carry an objectId are referenced with createWithoutData. New
						// options are saved first, and their id is written back into the spec
						// model so that a later upload reuses them. An AVException ends the upload,
						// and onPostExecute shows it without saving the item.
						specObjects = new ArrayList<>();
						
						try {
							if(specList != null && specList.size() > 0) {
								for(SpecSetModel model:specList) {
									AVObject obj = new AVObject("ECGoodsSpecification");
									obj.put("name", model.getSpec());
									ArrayList<SpecSetModel.DetailSpec> lists = model.getDetailList();
									ArrayList<AVObject> objs = new ArrayList<>();
									if(lists != null && lists.size() > 0) {
										for(SpecSetModel.DetailSpec spec:lists) {
											if(!TextUtils.isEmpty(spec.getObjectId())) {
												objs.add(AVObject.createWithoutData("ECSpecificationOption",spec.getObjectId()));
											}else {
												AVObject specObj = new AVObject("ECSpecificationOption");
												specObj.put("name", spec.getSpecName());
												specObj.save();
												// The new option's id is written back into the model
												// held in specList. A retry after a later failure
												// then references this option instead of saving it
												// again.
												spec.setObjectId(specObj.getObjectId());
												objs.add(specObj);
											}
										}
									}
									obj.put("options", objs);
									obj.save();
									specObjects.add(obj);
								}
							}
						} catch (AVException e) {
							Log.e("shopdev",e.getLocalizedMessage());
							return e;
						}
						// Rebuilt from scratch so the saved detailInfo_2 order follows storyList,
						// including reordering and deletions.
						if(storyAVObjects != null) {
							storyAVObjects.clear();
						}else {
							storyAVObjects = new ArrayList<>();
						}
						if(storyList.size() > 0) {
							for(StoryModel model:storyList) {
								// Entries without an objectId are new. Text becomes an
								// ECDetailInfo with type 1 and content, and a picture becomes type
								// 0 with an uploaded image file.
								if(model.getObjectId() == null || TextUtils.isEmpty(model.getObjectId())) {
									try {
										AVObject obj = new AVObject("ECDetailInfo");
										if(model.getText() != null && !TextUtils.isEmpty(model.getText())) {
											obj.put("content", model.getText());
											obj.put("type", 1);
										}else {
											AVFile file = AVFile.withAbsoluteLocalPath("detail.jpg",model.getImage());
											// inJustDecodeBounds reads only the picture's size,
											// without loading its pixels. Example: an 800×600
											// picture stores width 800 and height 600 as file
											// metadata.
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inJustDecodeBounds = true;
											BitmapFactory.decodeFile(model.getImage(), options);
											file.addMetaData("height", options.outHeight);
											file.addMetaData("width",options.outWidth);
											file.save();
											obj.put("image",file);
											obj.put("type", 0);
										}
										obj.save();
										storyAVObjects.add(obj);
									} catch (Exception e) {
										e.printStackTrace();
										return e;
									}
								}else {
									// Server entries are not saved again. Each copy that
									// equalsStoryModel matches is reused: text by content, image
									// by objectId.
									for(AVObject avObject:copyAVObjects) {
										if(equalsStoryModel(avObject,model)) {
											storyAVObjects.add(avObject);
										}
									}
								}
							}
						}
						// null tells onPostExecute that every upload step succeeded.
						return null;
					}
					@Override
					protected void onPostExecute(Exception e) {
						super.onPostExecute(e);
						// A failed upload is shown, and the item is not saved.
						if (e != null) {
							MainUtils.showToast(getApplication(), e.getLocalizedMessage());
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						// A new item gets its ECGoods object only now, after all uploads have
						// succeeded.
						if(goodsObject == null) {
							goodsObject = new AVObject("ECGoods");
						}
						// The fields are read again here because the user can edit them while the
						// task runs. Each value is parsed with Double.parseDouble, so the text
						// must be a number such as "12" or "12.5".
						if (!TextUtils.isEmpty(mEditFreight.getText().toString().trim())) {
							goodsObject.put("postPrice", Double.parseDouble(mEditFreight.getText().toString().trim()));
						}else {
							MainUtils.showToast(getApplication(),"请设置邮费");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						if (!TextUtils.isEmpty(mDiscountPrice.getText().toString().trim())) {
							goodsObject.put("sellPrice", Double.parseDouble(mDiscountPrice.getText().toString().trim()));
						}else {
							MainUtils.showToast(getApplication(),"请填写商品折扣价");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						if (backAVFile != null) {
							goodsObject.put("goodsBanner", backAVFile);
						}else {
							MainUtils.showToast(getApplication(),"请上传商品图");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						// Unlike the other fields, an empty price is skipped here instead of
						// stopping the save.
						if (!TextUtils.isEmpty(mOriginalPrice.getText().toString().trim())) {
							goodsObject.put("price", Double.parseDouble(mOriginalPrice.getText().toString().trim()));
						}
						if (!TextUtils.isEmpty(mEditName.getText().toString().trim())) {
							goodsObject.put("name", mEditName.getText().toString().trim());
						}else {
							MainUtils.showToast(getApplication(),"请填写商品名");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						if (!TextUtils.isEmpty(mEditInventory.getText().toString().trim())) {
							goodsObject.put("goodsNum", Double.parseDouble(mEditInventory.getText().toString().trim()));
						}else {
							MainUtils.showToast(getApplication(),"请填库存");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						if (!TextUtils.isEmpty(mEditLocal.getText().toString().trim())) {
							goodsObject.put("goodsAddr", mEditLocal.getText().toString().trim());
						}else {
							MainUtils.showToast(getApplication(),"请填写地址");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						
						// Default counters, status and types for a new item. An edited item keeps
						// its stored values.
						if(isFirst) {
							goodsObject.put("soldNum", 0);
							goodsObject.put("isScored", false);
							goodsObject.put("status", 1);
							goodsObject.put("giveScore", 0);
							goodsObject.put("goodType", 0);
							goodsObject.put("type", 0);
						}
						// The store pointer comes from the storeId extra, which the caller must
						// supply.
						goodsObject.put("store", AVObject.createWithoutData("ECStore", getIntent().getExtras().getString("storeId")));
						if(storyAVObjects != null) {
							goodsObject.put("detailInfo_2",storyAVObjects);
						}
						// A null here means no category was picked, or its lookup in
						// doInBackground failed.
						if(mainCate != null) {
							goodsObject.put("mainCate", mainCate);
						}else {
							MainUtils.showToast(getApplication(),"请选择分类");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						if(detailCate != null) {
							goodsObject.put("detailCate", detailCate);
						}else {
							MainUtils.showToast(getApplication(),"请选择分类");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return;
						}
						
						if(models != null) {
							goodsObject.put("parameters", models);
						}
						if(specObjects != null) {
							goodsObject.put("specifications",specObjects);
						}
						// The item is saved in the background. On success the activity finishes
						// with result code 400, and on failure the dialog closes and the form
						// stays open for another try.
						goodsObject.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								if (e == null) {
									MainUtils.showToast(getApplication(), "success");
									setResult(400);
									finish();
								} else {
									MainUtils.showToast(getApplication(), e.getLocalizedMessage());
								}
							}
						});
					}
				}.execute();
			}
		});
		// The empty view is added next to dragList in its parent and is shown while the list has
		// no entries.
		View emptyView = LayoutInflater.from(getApplication()).inflate(R.layout.empty_story,null);
		((TextView)emptyView.findViewById(R.id.emptyText)).setText("暂无商品详情");
		// The empty view is added to dragList's parent and starts hidden. dragList.setEmptyView
		// then controls when it shows.
		emptyView.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		((ViewGroup)dragList.getParent()).addView(emptyView,layoutParams);
		dragList.setEmptyView(emptyView);
	}
	
	/**
	 * Decides whether a server ECDetailInfo belongs to a storyList entry. Text entries match by
	 * content and picture entries by objectId. Example: an entry with text "abc" matches any
	 * object whose content is "abc".
	 */
	private boolean equalsStoryModel(AVObject object,StoryModel model) {
		if(model.getText() != null && !TextUtils.isEmpty(model.getText())) {
			return model.getText().equals(object.getString("content"));
		}else {
			return object.getObjectId().equals(model.getObjectId());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageView:
				// PhotoDialog offers the camera or the gallery for the banner. Both results are
				// handled in onActivityResult.
				final PhotoDialog dialogs = new PhotoDialog(AddShopActivity.this);
				dialogs.setCameraListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogs.dismiss();
						// Any pending local banner is deleted first. backFile briefly points at
						// the directory so it can be created, then at a new file named by the
						// current milliseconds, which the camera writes through EXTRA_OUTPUT.
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						if(backFile != null && backFile.exists()) {
							backFile.delete();
						}
						String path = ConstValue.getRoot() + ConstValue.BRAND_PATH;
						backFile = new File(path);
						if(!backFile.exists()) {
							backFile.mkdirs();
						}
						backFile = new File(backFile,System.currentTimeMillis() + ".jpg");
						Uri mOutPutFileUri = Uri.fromFile(backFile);
						intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,mOutPutFileUri);
						startActivityForResult(intent,ADD_BACKGROUND_TAKE);
					}
				});
				dialogs.setPhotoListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialogs.dismiss();
						// The gallery result comes back as a content reference. onActivityResult
						// copies it into a new local file.
						intent = new Intent();
						intent.setType("image/*");// 开启Pictures画面Type设定为image
						intent.setAction(Intent.ACTION_GET_CONTENT);// 使用Intent.ACTION_GET_CONTENT这个Action
						startActivityForResult(intent, ADD_BACKGROUND_PHOTO);// 取得相片后返回本画面
					}
				});
				dialogs.show();
				break;
			case R.id.mTextCategory:
				// The wheel dialog opens only once initDatas has filled both maps. Until then a
				// toast is shown.
				if(mMainCateMap.size() > 0 && mDetailCateMap.size() > 0) {
					final Dialog dialog = new Dialog(AddShopActivity.this,R.style.Translucent_NoTitle);
					View view = LayoutInflater.from(getApplication()).inflate(R.layout.dialog_wheel_category,null);
					final TextView title = (TextView)view.findViewById(R.id.title);
					title.setText("请选择分类");
					dialog.setContentView(view);
					Window dialogWindow = dialog.getWindow();
					WindowManager.LayoutParams lp = dialogWindow.getAttributes();
					// The dialog sits at the bottom of the screen at full screen width, from
					// CommonMethod.getWidth.
					dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
					lp.width = CommonMethod.getWidth(getApplication());
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialogWindow.setAttributes(lp);
					mGroupWheel = (WheelView) dialog.findViewById(R.id.wheelOne);
					mMainCateWheel = (WheelView) dialog.findViewById(R.id.wheelTwo);
					mDetailCateWheel = (WheelView) dialog.findViewById(R.id.wheelThree);
					mGroupWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mGroupData));
					// A group change rebuilds the main and detail wheels. A main change rebuilds
					// only the detail wheel. A detail change only updates the selected name and
					// the label.
					mGroupWheel.addChangingListener(new OnWheelChangedListener() {
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							updateMainCates();
						}
					});
					mMainCateWheel.addChangingListener(new OnWheelChangedListener() {
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							updateDetailCates();
							mTextCategory.setTextColor(getResources().getColor(R.color.fontcolor));
							mTextCategory.setText(mCurrentMainCateName + mCurrentDetailCateName);
						}
					});
					mDetailCateWheel.addChangingListener(new OnWheelChangedListener() {
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							// newValue is the index in the detail array of the current main
							// category. That array is the one the detail wheel was last built
							// from, unless updateDetailCates fell back to {""}.
							mCurrentDetailCateName = mDetailCateMap.get(mCurrentMainCateName)[newValue];
							mTextCategory.setTextColor(getResources().getColor(R.color.fontcolor));
							mTextCategory.setText(mCurrentMainCateName + mCurrentDetailCateName);
						}
					});
					mGroupWheel.setVisibleItems(2);
					mMainCateWheel.setVisibleItems(5);
					mDetailCateWheel.setVisibleItems(5);
					// A new group wheel starts at index 0, so opening the dialog resets the
					// selection to the first group and its first entries.
					updateMainCates();
					updateDetailCates();
					dialog.show();
				}else {
					MainUtils.showToast(getApplication(),"生成分类信息中");
				}
				break;
			// AddSpecActivity needs a chosen main category and the discount price. It gets the
			// current specList and returns the edited list through ADD_SPEC_LIST.
			case R.id.mshopaddxinxi:
				if(mCurrentMainCateName == null) {
					MainUtils.showToast(getApplication(),"请选择分类");
					return;
				}
				if(TextUtils.isEmpty(mDiscountPrice.getText().toString().trim())) {
					MainUtils.showToast(getApplication(),"请填写价格");
					return;
				}
				intent = new Intent();
				intent.setClass(this,AddSpecActivity.class);
				intent.putExtra("model",specList);
				intent.putExtra("price",mDiscountPrice.getText().toString().trim());
				intent.putExtra("mainCate",mCurrentMainCateName);
				startActivityForResult(intent, ADD_SPEC_LIST);
				break;
			case R.id.addStory:
				// The dialog opens if either parameters already exist or a main category has been
				// chosen.
				if(models == null && mCurrentMainCateName == null) {
					MainUtils.showToast(getApplication(),"还未选择分类！");
					return;
				}
				final Dialog chooseDialog = new Dialog(AddShopActivity.this,R.style.Translucent_NoTitle);
				View chooseView = LayoutInflater.from(getApplication()).inflate(R.layout.dialog_add_shop,null);
				chooseDialog.setContentView(chooseView);
				Window chooseWwindow = chooseDialog.getWindow();
				WindowManager.LayoutParams chooseParams = chooseWwindow.getAttributes();
				chooseWwindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				chooseParams.width = CommonMethod.getWidth(getApplication());
				chooseParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				chooseWwindow.setAttributes(chooseParams);
				TextView mTextCancle = (TextView)chooseView.findViewById(R.id.mTextCancle);
				mTextCancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						chooseDialog.dismiss();
					}
				});
				TextView mTextPhoto = (TextView)chooseView.findViewById(R.id.mTextPhoto);
				mTextPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						chooseDialog.dismiss();
						intent = new Intent();
						intent.setClass(AddShopActivity.this, ImageGroupActivity.class);
						startActivityForResult(intent, ADD_PHOTO_WALL);
					}
				});
				TextView mTextAdd = (TextView)chooseView.findViewById(R.id.mTextAdd);
				mTextAdd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						chooseDialog.dismiss();
						intent = new Intent();
						intent.setClass(AddShopActivity.this, AddTextActivity.class);
						startActivityForResult(intent, ADD_TEXT);
					}
				});
				TextView mTextSpec = (TextView)chooseView.findViewById(R.id.mTextSpec);
				// A local Intent that shadows the field. SpecDetailActivity gets the main category
				// name and the current parameters.
				mTextSpec.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						chooseDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("cateName",mCurrentMainCateName);
						intent.putExtra("data",models);
						intent.setClass(AddShopActivity.this,SpecDetailActivity.class);
						startActivityForResult(intent,ADD_SPEC);
					}
				});
				chooseDialog.show();
				break;
		}
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// Sorted by sort. Including detailCate puts the detail names in the same response, so no
		// fetch is needed for them.
		AVQuery<AVObject> query = AVQuery.getQuery("ECGoodsCate");
		query.include("detailCate");
		query.include("specification");
		query.orderByAscending("sort");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if(e == null) {
					if(list != null && list.size() > 0) {
						List<AVObject> typeList = new ArrayList<>();
						List<AVObject> otherList = new ArrayList<>();
						for(AVObject obj:list) {
							// Categories without a name are dropped, so the wheels never show an
							// empty main entry.
							if(obj != null && !TextUtils.isEmpty(obj.getString("cateName"))) {
								// goodType 0 categories go under mGroupData[0], and all others
								// go under mGroupData[1].
								if(obj.getInt("goodType") == 0) {
									typeList.add(obj);
								}else {
									otherList.add(obj);
								}
							}
						}
						String[] mainCateNames = new String[typeList.size()];
						for(int i = 0; i < typeList.size(); i ++) {
							mainCateNames[i] = typeList.get(i).getString("cateName");
							List<AVObject> detailList = typeList.get(i).getList("detailCate");
							if(detailList != null && detailList.size() != 0) {
								// Removes unnamed detail categories going backwards, so removals
								// do not shift the indexes still to be checked. Example: removing
								// index 2 of 4 leaves indexes 0 and 1 unchanged.
								for(int j = detailList.size() -1 ; j >= 0 ; j --) {
									if(detailList.get(j) == null || TextUtils.isEmpty(detailList.get(j).getString("cateName"))) {
										detailList.remove(j);
									}
								}
								if(detailList != null && detailList.size() > 0) {
									String[] detailCateNames = new String[detailList.size()];
									for (int j = 0; j < detailList.size(); j++) {
										if(detailList.get(j) != null && !TextUtils.isEmpty(detailList.get(j).getString("cateName"))) {
											detailCateNames[j] = detailList.get(j).getString("cateName");
										}
									}
									// A main category with no named detail categories gets no
									// entry here, so updateDetailCates falls back to a single "".
									mDetailCateMap.put(mainCateNames[i],detailCateNames);
								}
							}
						}
						mMainCateMap.put(mGroupData[0],mainCateNames);

						// Main categories in the second group get no filtering of their detail
						// names. An entry with no detailCate list gets no key in mDetailCateMap.
						String[] otherMainCateNames = new String[otherList.size()];
						for(int i = 0; i < otherList.size(); i ++) {
							otherMainCateNames[i] = otherList.get(i).getString("cateName");
							List<AVObject> detailList = otherList.get(i).getList("detailCate");
							if(detailList == null) continue;
							String[] detailCateNames = new String[detailList.size()];
							for (int j = 0; j < detailList.size(); j++) {
								detailCateNames[j] = detailList.get(j).getString("cateName");
							}
							mDetailCateMap.put(otherMainCateNames[i],detailCateNames);
						}
						mMainCateMap.put(mGroupData[1],otherMainCateNames);
					}
				}
			}
		});
		
		// An objectId extra switches to edit mode and loads that item together with its related
		// objects.
		objectId = getIntent().getExtras().getString("objectId",null);
		if(objectId != null) {
			isFirst = false;
			AVQuery<AVObject> shopQuery = AVQuery.getQuery("ECGoods");
			shopQuery.include("specifications");
			shopQuery.include("parameters");
			shopQuery.include("mainCate");
			shopQuery.include("detailCate");
			shopQuery.include("detailInfo_2");
			shopQuery.whereEqualTo("objectId",objectId);
			shopQuery.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> list, AVException e) {
					if(e == null) {
						if(list != null && list.size() > 0) {
							goodsObject = list.get(0);
							mEditName.setText(goodsObject.getString("name"));
							// Numbers are shown in double form, so a stored price of 12 appears as
							// "12.0".
							mOriginalPrice.setText(goodsObject.getDouble("price") + "");
							mDiscountPrice.setText(goodsObject.getDouble("sellPrice") + "");
							backAVFile = goodsObject.getAVFile("goodsBanner");
							if(backAVFile != null) {
								// Shows a 400×400 thumbnail of the banner, then hides the
								// imageThumd placeholder once loading completes.
								MainUtils.showImage(imageView, goodsObject.getAVFile("goodsBanner").getThumbnailUrl(true, 400, 400), true, new MainUtils.CompleteListener() {
									@Override
									public void doSomething() {
										imageThumd.setVisibility(View.INVISIBLE);
									}
								});
							}
							StringBuffer stringBuffer = new StringBuffer();
							mainCate = goodsObject.getAVObject("mainCate");
							// The group is derived from goodType, the same way initDatas splits
							// categories: 0 goes to the first label and any other value to the
							// second.
							if(mainCate.getInt("goodType") == 0) {
								mCurrentGroupName = "商城";
							}else {
								mCurrentGroupName = "动漫";
							}
							stringBuffer.append(mainCate.getString("cateName"));
							stringBuffer.append("/");
							// Setting the names here lets the done checks pass without opening the
							// wheel dialog. The label uses a "/" separator, unlike the wheel
							// listeners.
							mCurrentMainCateName = mainCate.getString("cateName");
							detailCate = goodsObject.getAVObject("detailCate");
							stringBuffer.append(detailCate.getString("cateName"));
							mCurrentDetailCateName = detailCate.getString("cateName");
							mTextCategory.setTextColor(Color.BLACK);
							mTextCategory.setText(stringBuffer.toString());
							mEditInventory.setText(goodsObject.getDouble("goodsNum") + "");
							mEditFreight.setText(goodsObject.getDouble("postPrice") + "");
							mEditLocal.setText(goodsObject.getString("goodsAddr"));

							JSONArray array = goodsObject.getJSONArray("parameters");
							if(array != null) models = SpecModel.JSONArray2List(array);

							specObjects = (ArrayList<AVObject>)goodsObject.getList("specifications");
							// Each spec's options are fetched in the background with fetchIfNeeded
							// and added to specList. An option that fails to fetch is skipped, and
							// that spec is kept without it.
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										for(AVObject object:specObjects) {
											SpecSetModel model = new SpecSetModel();
											List<AVObject> objs = object.getList("options");
											ArrayList<SpecSetModel.DetailSpec> detailSpecs = new ArrayList<>();
											for(AVObject obj:objs) {
												try {
													obj.fetchIfNeeded();
													SpecSetModel.DetailSpec spec = new SpecSetModel().new DetailSpec();
													spec.setSpecName(obj.getString("name"));
													spec.setObjectId(obj.getObjectId());
													detailSpecs.add(spec);
												} catch (AVException e) {
													e.printStackTrace();
												}
											}
											model.setDetailList(detailSpecs);
											model.setSpec(object.getString("name"));
											specList.add(model);
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									return null;
								}
								@Override
								protected void onPostExecute(Void aVoid) {
									super.onPostExecute(aVoid);
								}
							}.execute();
							// Each detail object becomes a StoryModel with its objectId: text when
							// content is set, otherwise the image URL. copyAVObjects keeps the
							// objects for matching during upload.
							storyAVObjects = (ArrayList<AVObject>)goodsObject.getList("detailInfo_2");
							if(storyAVObjects != null && storyAVObjects.size() > 0) {
								copyAVObjects.addAll(storyAVObjects);
								for(AVObject obj:storyAVObjects) {
									StoryModel model = new StoryModel();
									model.setObjectId(obj.getObjectId());
									if(obj.getString("content") != null && !TextUtils.isEmpty(obj.getString("content"))) {
										model.setText(obj.getString("content"));
									}else {
										model.setImage(obj.getAVFile("image").getUrl());
									}
									storyList.add(model);
									copyList.add(model);
								}
								if(adapter == null) {
									adapter = new StoryAdapter(AddShopActivity.this,storyList);
									dragList.setAdapter(adapter);
								}else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			});
		}else {
			isFirst = true;
		}
		// Loads the store from the storeId extra. Its customCates become cateModels, which the
		// upload extends.
		AVQuery<AVObject> storeQuery = AVQuery.getQuery("ECStore");
		storeQuery.whereEqualTo("objectId",getIntent().getExtras().getString("storeId",null));
		storeQuery.include("customCates");
		storeQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if(e == null) {
					if(list != null && list.size() > 0) {
						storeObject = list.get(0);
						customCates = list.get(0).getList("customCates");
						if(customCates != null && customCates.size() > 0) {
							new AsyncTask<Void, Void, Exception>() {
								@Override
								protected Exception doInBackground(Void... params) {
									Exception exception = null;
									cateModels = new ArrayList<>();
									for(AVObject customCate:customCates) {
										try {
											CateModel cateModel = new CateModel();
											AVObject mainCate = customCate.getAVObject("mainCate");
											// Custom categories without a main category get no
											// CateModel.
											if (mainCate != null) {
												mainCate.fetch();
												cateModel.setMainCate(mainCate.getString("cateName"));
												List<AVObject> detailCates = customCate.getList("detailCate");
												List<DetailCate> details = new ArrayList<>();
												for (AVObject obj : detailCates) {
													obj.fetch();
													DetailCate model = new DetailCate();
													model.setCateName(obj.getString("cateName"));
													model.setObject(obj);
													details.add(model);
												}
												cateModel.setObject(customCate);
												cateModel.setDetailList(details);
												cateModels.add(cateModel);
											}
										} catch (AVException e) {
											exception = e;
											break;
										}
									}
									return exception;
								}

								@Override
								protected void onPostExecute(Exception e) {
									super.onPostExecute(e);
									if(e == null) {
										progressBar.setVisibility(View.GONE);
									}else {
										MainUtils.showToast(getApplication(),e.getLocalizedMessage());
									}
								}
							}.execute();
						}else {
							progressBar.setVisibility(View.GONE);
						}
					}else {
						progressBar.setVisibility(View.GONE);
					}
				}else {
					MainUtils.showToast(getApplication(),e.getLocalizedMessage());
				}
			}
		});
	}
	
	/**
	 * Uses the main wheel's index to set mCurrentMainCateName, then loads its detail names into
	 * the third wheel and selects the first. Example: main A with [x, y] selects x. A main
	 * category without details gets {""}, so the selected detail is "".
	 */
	private void updateDetailCates() {
		int pCurrent = mMainCateWheel.getCurrentItem();
		String[] mainCateNames = mMainCateMap.get(mCurrentGroupName);
		mCurrentMainCateName = mainCateNames.length > 0 ? mainCateNames[pCurrent] : "";
		String[] detailCateNames = mDetailCateMap.get(mCurrentMainCateName);

		if (detailCateNames == null) {
			detailCateNames = new String[] { "" };
		}
		mCurrentDetailCateName = detailCateNames.length > 0 ? detailCateNames[0] : "";
		mDetailCateWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, detailCateNames));
		mDetailCateWheel.setCurrentItem(0);
	}
	
	/**
	 * Sets the group from the group wheel, fills the main wheel from mMainCateMap (or {""} when
	 * the group has no key), and resets it to the first entry before updating the details.
	 */
	private void updateMainCates() {
		int pCurrent = mGroupWheel.getCurrentItem();
		mCurrentGroupName = mGroupData[pCurrent];
		String[] mainCateNames = mMainCateMap.get(mCurrentGroupName);
		if (mainCateNames == null) {
			mainCateNames = new String[] { "" };
		}
		mMainCateWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mainCateNames));
		mMainCateWheel.setCurrentItem(0);
		updateDetailCates();

		// The label changes only when the first main category has detail names. Otherwise it keeps
		// its previous text.
		if(mainCateNames.length > 0 && mDetailCateMap.get(mCurrentMainCateName) != null && mDetailCateMap.get(mCurrentMainCateName).length > 0) {
			mTextCategory.setTextColor(getResources().getColor(R.color.fontcolor));
			mTextCategory.setText(mainCateNames[0] + mDetailCateMap.get(mCurrentMainCateName)[0]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers leave everything unchanged.
		if(resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case ADD_BACKGROUND_TAKE:
					MainUtils.showImage(imageView,Scheme.FILE.wrap(MainUtils.saveImage(backFile).getAbsolutePath()),false, new MainUtils.CompleteListener() {
						@Override
						public void doSomething() {
							imageThumd.setVisibility(View.INVISIBLE);
						}
					});
					break;
				case ADD_BACKGROUND_PHOTO:
					if(backFile != null && backFile.exists()) {
						backFile.delete();
					}
					// The gallery pick is copied into a new empty file named by the current
					// milliseconds, which MainUtils.photoImage fills from data.
					backFile = new File(ConstValue.getRoot() + ConstValue.BRAND_PATH + System.currentTimeMillis() + ".jpg");
					try {
						backFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
					MainUtils.showImage(imageView,Scheme.FILE.wrap(MainUtils.photoImage(this,data,backFile).getAbsolutePath()),false,new MainUtils.CompleteListener() {
						@Override
						public void doSomething() {
							imageThumd.setVisibility(View.INVISIBLE);
						}
					});
					break;
				// The text returned by AddTextActivity becomes a new entry at the end of the list.
				// The adapter is created on first use.
				case ADD_TEXT:
					if(data != null) {
						String text = data.getExtras().getString("data",null);
						if(text != null) {
							StoryModel model = new StoryModel();
							model.setText(text);
							storyList.add(model);
							if(adapter == null) {
								adapter = new StoryAdapter(AddShopActivity.this,storyList);
								dragList.setAdapter(adapter);
							}else {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case ADD_PHOTO_WALL:
					// Besides not being cancelled, the photo wall must return result code 400
					// along with a list of local paths. Each path becomes an image entry.
					if(data != null && resultCode == 400) {
						ArrayList<String> list = (ArrayList<String>)data.getExtras().get("list");
						for(String path:list) {
							StoryModel model = new StoryModel();
							model.setImage(path);
							storyList.add(model);
						}
						if(adapter == null) {
							adapter = new StoryAdapter(AddShopActivity.this,storyList);
							dragList.setAdapter(adapter);
						}else {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				// The edited entries replace the contents of storyList in place. The adapter keeps
				// the same list instance, so notifyDataSetChanged is enough to refresh it.
				case EDIT_DETAIL_STORY: {
					storyList.clear();
					storyList.addAll((ArrayList<StoryModel>)data.getExtras().get("imagesPath"));
					adapter.notifyDataSetChanged();
				}
					break;
				// SpecDetailActivity returns the parameters and, optionally, a file name. The name
				// is joined onto external storage with ROOT_PATH and CRASH_PATH and added as an
				// image entry.
				case ADD_SPEC:
					if(data != null) {
						String path = data.getExtras().getString("data",null);
						models = (ArrayList<SpecModel>)data.getExtras().get("specModel");
						if(path != null) {
							path = Environment.getExternalStorageDirectory().toString() + ConstValue.ROOT_PATH + ConstValue.CRASH_PATH + path;
							StoryModel model = new StoryModel();
							model.setImage(path);
							storyList.add(model);
							if(adapter == null) {
								adapter = new StoryAdapter(AddShopActivity.this,storyList);
								dragList.setAdapter(adapter);
							}else {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// The returned list replaces specList entirely. The next upload saves it as new
				// ECGoodsSpecification objects.
				case ADD_SPEC_LIST:
					if(data != null) {
						specList = (ArrayList<SpecSetModel>)data.getExtras().get("model");
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Compares main category names in list order and stops at the first match. A null entry ends
	 * the search with false, even when a later entry would match.
	 */
	private boolean isContainMainCate(ArrayList<CateModel> models,String mainCate) {
		boolean isContain = false;
		if(models == null || models.size() == 0) {
			return isContain;
		}
		for(CateModel model:models) {
			if(model == null) {
				return isContain;
			}
			if(model.getMainCate().equals(mainCate)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}
	
	/**
	 * Returns the first CateModel whose main name matches, or null. The upload calls it only after
	 * isContainMainCate returned true.
	 */
	private CateModel getModelFromString(ArrayList<CateModel> models,String mainCate) {
		if(models == null || models.size() == 0) {
			return null;
		}
		for(CateModel model:models) {
			if(model.getMainCate().equals(mainCate)) {
				return model;
			}
		}
		return null;
	}
	
	/**
	 * True when a DetailCate with exactly this name is in the list. An empty or null list gives
	 * false.
	 */
	private boolean isContainDetailCate(List<DetailCate> models,String detailCate) {
		boolean isContain = false;
		if(models == null || models.size() == 0) {
			return isContain;
		}
		for(DetailCate model:models) {
			if(model.getCateName().equals(detailCate)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}
	
	/**
	 * Returns the first DetailCate whose name matches, or null for an empty list or when none
	 * matches.
	 */
	private DetailCate getDetailFromString(ArrayList<DetailCate> models,String detailCate) {
		if(models == null || models.size() == 0) {
			return null;
		}
		for(DetailCate model:models) {
			if(model.getCateName().equals(detailCate)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Collects the ECCustomCate object of each model and skips models without one. Empty or null
	 * input gives null, not an empty list.
	 */
	private ArrayList<AVObject> getAVObject(ArrayList<CateModel> models) {
		ArrayList<AVObject> list = null;
		if(models != null && models.size() != 0) {
			list = new ArrayList<>();
			for(CateModel model:models) {
				if(model.getObject() != null) {
					list.add(model.getObject());
				}
			}
		}
		return list;
	}
	
	/**
	 * Same collection for DetailCate objects. Entries whose lookup left the object null are left
	 * out, and empty input gives null.
	 */
	private ArrayList<AVObject> getDetailObject(List<DetailCate> models) {
		ArrayList<AVObject> list = null;
		if(models != null && models.size() != 0) {
			list = new ArrayList<>();
			for(DetailCate model:models) {
				if(model.getObject() != null) {
					list.add(model.getObject());
				}
			}
		}
		return list;
	}

	/**
	 * Shares its list with storyList, so changes to storyList followed by notifyDataSetChanged
	 * refresh dragList.
	 */
	private class StoryAdapter extends TedoBaseAdapter<StoryModel> {

		public StoryAdapter(Context context, ArrayList<StoryModel> list) {
			super(context, list);
		}

		@Override
		public View getItemView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			LinearLayout view = (LinearLayout)mInflate.inflate(R.layout.item_image,null);
			final ImageViewWithProgress imageView = (ImageViewWithProgress)view.findViewById(R.id.imageView);
			final TextView textView = (TextView)view.findViewById(R.id.mTextView);
			// Tapping a picture offers three choices: edit the whole list in EditStoryActivity,
			// delete this row, or cancel.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(AddShopActivity.this,R.style.Translucent_NoTitle);
					dialog.setContentView(LayoutInflater.from(getApplication()).inflate(R.layout.option_image,null));
					dialog.findViewById(R.id.mTextEdit).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							Intent intent = new Intent();
							intent.setClass(AddShopActivity.this,EditStoryActivity.class);
							intent.putExtra("imagesPath",storyList);
							startActivityForResult(intent, EDIT_DETAIL_STORY);
						}
					});
					dialog.findViewById(R.id.mTextDelete).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							// Removes the row at the position captured when it was bound, then
							// refreshes the list.
							storyList.remove(position);
							adapter.notifyDataSetChanged();
						}
					});
					dialog.findViewById(R.id.mTextCancle).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);
			StoryModel model = list.get(position);
			if(model.getText() != null && !TextUtils.isEmpty(model.getText())) {
				textView.setText(model.getText());
				imageView.setVisibility(View.GONE);
			}else {
				textView.setVisibility(View.GONE);
				if(list.get(position).getImage().startsWith("http://")) {
					MainUtils.showImage(imageView,list.get(position).getImage(),true);
				}else {
					MainUtils.showFileImage(imageView,list.get(position).getImage(),false);
				}
			}
			return view;
		}
	}

	/**
	 * 分类
	 */
	private class CateModel {

		/**
		 * The ECCustomCate object that this model's entry in the store's customCates refers to. It
		 * is saved again when a detail is appended.
		 */
		private AVObject object;

		private String mainCate;

		private List<DetailCate> detailList;

		public AVObject getObject() {
			return object;
		}

		public void setObject(AVObject object) {
			this.object = object;
		}

		public String getMainCate() {
			return mainCate;
		}

		public void setMainCate(String mainCate) {
			this.mainCate = mainCate;
		}

		public List<DetailCate> getDetailList() {
			return detailList;
		}

		public void setDetailList(List<DetailCate> detailList) {
			this.detailList = detailList;
		}
	}

	/**
	 * 第二级分类
	 */
	private class DetailCate {

		/**
		 * The ECDetailCate object for this name. It can be null after a failed lookup, and
		 * getDetailObject then leaves it out.
		 */
		private AVObject object;

		private String cateName;

		public AVObject getObject() {
			return object;
		}

		public void setObject(AVObject object) {
			this.object = object;
		}

		public String getCateName() {
			return cateName;
		}

		public void setCateName(String cateName) {
			this.cateName = cateName;
		}
	}
	
	/**
	 * Closes the upload dialog if it is still showing when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Back is ignored while the upload dialog is showing, the same as the title bar's back icon.
	 */
	@Override
	public void onBackPressed() {
		if(dialog != null && dialog.isShowing()) {
			return;
		}
		super.onBackPressed();
	}
}
