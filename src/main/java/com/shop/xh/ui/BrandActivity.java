/*
 * Shows and edits the current user's store profile. On start it queries the ECStore object owned
 * by the current user and fills the logo, banner, text fields and a list of story items (text or
 * image) from it. Logo and banner come from the camera or gallery through startActivityForResult,
 * are written to fixed files under the brand directory, and are uploaded as AVFiles as soon as
 * they are chosen. Story items are added through AddTextActivity and ImageGroupActivity, edited
 * through EditStoryActivity, and kept in storyList, which StoryAdapter displays. The upload button
 * runs updateBrand, but only after the store query has succeeded.
 */
package com.shop.xh.ui;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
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
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.common.ConstValue;
import com.shop.xh.model.StoryModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.CircleImageView;
import com.shop.xh.view.ImageViewWithProgress;
import com.shop.xh.view.PhotoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 *     brand activity
 * */
public class BrandActivity extends BaseActivity implements OnClickListener{
    private TitleRelativeLayout mbrandtitle;
    private EditText commentContent;
    private EditText simpleInfo;

    private TextView status;
    private TextView title;

    private RelativeLayout banner;
    private RelativeLayout progressBar;
    private LinearLayout imageThumd;
    private ImageView imageView;
    private CircleImageView mImage_sponsor;

    private PhotoDialog dialogs;

    private Intent intent;
    /**
     * Request codes for startActivityForResult, each handled by its own case in onActivityResult.
     * Both logo sources lead into the ADD_LOGO_CROP step. The background codes and the story codes
     * (ADD_TEXT, ADD_PHOTO_WALL, EDIT_DETAIL_STORY) finish in a single step.
     */
    private static final int ADD_LOGO_CROP = 2;
    private static final int ADD_LOGO_TAKE = 200;
    private static final int ADD_LOGO_PHOTO =201;
    private static final int ADD_BACKGROUND_TAKE = 100;
    private static final int ADD_BACKGROUND_PHOTO = 101;
    private static final int ADD_TEXT = 250;
    private static final int ADD_PHOTO_WALL = 300;

    private ImageView mshopaddxinxi;
    private Button mUploadall;
    private LinearLayout mshop_brand_bottom;
    private EditText mTextEmail;//邮箱
    private EditText mTextPhone;//手机号码
    private EditText mTextAdress;//店铺地址

    private EditText mTextTime;

    /**
     * Logo file of the store, taken from the loaded store or replaced after a crop, when it is
     * uploaded at once. updateBrand puts it on the store only when it is non-null, so an unchanged
     * logo keeps the loaded file.
     */
    private AVFile logoAVFile;
    /**
     * Banner file, handled like logoAVFile but set straight after the camera or gallery result,
     * with no crop step.
     */
    private AVFile backAVFile;

    private AlertDialog alertDialog;

    /**
     * The user's ECStore, null until the query returns one. If the user has none it stays null,
     * and the upload button creates a new ECStore before calling updateBrand, which reads and
     * writes this field throughout.
     */
    private AVObject storeObject;

    /**
     * Becomes true only when the store query succeeds, whether or not a store was found. The
     * upload handler returns at once while it is false.
     */
    private boolean isCheck=false;

    private LayoutTransition mTransition;
    private LinearListView mDragListView;

    private StoryAdapter adapter;
    /**
     * Items shown by StoryAdapter and uploaded by updateBrand, in display order. Items loaded from
     * the server carry the objectId of their ECDetailInfo object. Items added in this session have
     * none, and updateBrand saves those as new objects.
     */
    private ArrayList<StoryModel> storyList=new ArrayList<StoryModel>();
    /**
     * Holds the loaded detailInfo_2 list after the query. updateBrand clears it, or creates it
     * when the store had none, and refills it in storyList order before writing it back as
     * detailInfo_2.
     */
    private ArrayList<AVObject> storyAVObjects=new ArrayList<>();

    private ArrayList<StoryModel> copyList=new ArrayList<>();
    /**
     * Copy of the loaded story objects. updateBrand looks up reused items here because
     * storyAVObjects itself is cleared before it is rebuilt.
     */
    private ArrayList<AVObject> copyAVObjects=new ArrayList<>();

    /**
     * Request code for EditStoryActivity, which is opened from an item's option dialog. Its result
     * replaces the contents of storyList with the list under the "imagesPath" extra.
     */
    private static final int EDIT_DETAIL_STORY=330;

    private ScrollView scrollView;

    /**  wheel view */
    private WheelView mYearWheel;
    /**
     * The three wheels are looked up again from each new dialog that timePicker opens, so these
     * fields point at the latest picker.
     */
    private WheelView mMonthWheel;
    private WheelView mDayWheel;

    /** 初始化数组 */
    private  String[] mYearData ={"2002", "2003", "2004", "2005",
            "2006", "2007", "2008", "2009", "2010", "2011", "2012", "2013", "2014", "2015"};
    /**
     * Index i holds month i+1, so index 1 is February, which the year listener checks when it
     * recomputes leap days.
     */
    private  String[] mMonthData = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
    /**
     * Rebuilt by updateDays whenever the month wheel changes. It stays null until then.
     */
    private String[] mDayData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_brand);
        // ini binds every view field, so it has to run before mbrandtitle is used below.
        ini();
        mbrandtitle.setText("店铺介绍");
        // A click anywhere on the title bar closes the activity.
        mbrandtitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each setAnimator call stores the animator the new transition already holds for that
        // type, so all four change types keep their default animations. The transition then
        // animates child views as they are added to or removed from the story list layout.
        mTransition = new LayoutTransition();
        mTransition.setAnimator(LayoutTransition.APPEARING, mTransition.getAnimator(LayoutTransition.APPEARING));
        mTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, mTransition.getAnimator(LayoutTransition.CHANGE_APPEARING));
        mTransition.setAnimator(LayoutTransition.DISAPPEARING, mTransition.getAnimator(LayoutTransition.DISAPPEARING));
        mTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, mTransition.getAnimator(LayoutTransition.CHANGE_DISAPPEARING));
        mDragListView.setLayoutTransition(mTransition);
    }

    public void ini(){
        scrollView=(ScrollView)findViewById(R.id.scrollView);
        commentContent=(EditText)findViewById(R.id.commentContent);
        title=(TextView)findViewById(R.id.title);
        banner=(RelativeLayout)findViewById(R.id.banner);
        imageThumd=(LinearLayout)findViewById(R.id.imageThumd);
        imageView=(ImageView)findViewById(R.id.imageView);
        mbrandtitle=(TitleRelativeLayout)findViewById(R.id.mbrandtitle);
        mshopaddxinxi=(ImageView)findViewById(R.id.mshopaddxinxi);
        mUploadall=(Button)findViewById(R.id.mUploadall);
        mshop_brand_bottom=(LinearLayout)findViewById(R.id.mshop_brand_bottom);

        mTextEmail=(EditText)findViewById(R.id.mTextEmail);
        mTextPhone=(EditText)findViewById(R.id.mTextPhone);
        mTextAdress=(EditText)findViewById(R.id.mTextAdress);
        mTextTime=(EditText)findViewById(R.id.mTextTime);
        progressBar=(RelativeLayout)findViewById(R.id.progressBar);

        // With TYPE_NULL the field takes no typed text. Its value is set only by the wheels in
        // timePicker, which the touch listener below opens.
        mTextTime.setInputType(InputType.TYPE_NULL);
        simpleInfo=(EditText)findViewById(R.id.simpleInfo);
        status=(TextView)findViewById(R.id.status);
        mDragListView=(LinearListView)findViewById(R.id.dragList);

        mImage_sponsor=(CircleImageView)findViewById(R.id.mImage_sponsor);

        mTextTime.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP){
                    timePicker(mTextTime);
                }
                // Returning false leaves the touch unconsumed, so the EditText still handles it as
                // usual after the picker opens. Each tap that ends opens a new picker dialog.
                return false;
            }
        });

        imageView.setOnClickListener(this);
        mImage_sponsor.setOnClickListener(this);
        mshopaddxinxi.setOnClickListener(this);

        mUploadall.setOnClickListener(this);

        // The empty-story view is added as a sibling of the list, in the list's parent, and handed
        // to the list as its empty view. It starts hidden.
        View empty= LayoutInflater.from(getApplication()).inflate(R.layout.empty_story,null);
        empty.setVisibility(View.GONE);
        LinearLayout.LayoutParams emptyParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        ((ViewGroup)mDragListView.getParent()).addView(empty,emptyParams);

        mDragListView.setEmptyView(empty);

        // The includes make the server return detailInfo, detailInfo_2 and the image file of each
        // detailInfo_2 element fetched along with the store. That lets the loop below read content
        // and image URLs without further queries.
        AVQuery<AVObject> query=AVQuery.getQuery("ECStore");
        query.include("detailInfo");
        query.include("detailInfo_2");
        query.include("detailInfo_2.image");

        // Only stores whose owner is the current user match. An upload sets the same owner, so a
        // store created here is found on the next visit.
        query.whereEqualTo("owner", AVUser.getCurrentUser());

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Only a successful query hides the progressBar layout and enables uploading.
                if(e==null&&avObjects!=null){

                    progressBar.setVisibility(View.GONE);

                    isCheck=true;

                    // Only the first matching store is used. With no match, storeObject stays null
                    // and the certification status label is hidden.
                    if(avObjects.size()>0){

                        storeObject=avObjects.get(0);
                        logoAVFile=storeObject.getAVFile("logo");

                        if (logoAVFile != null){
                            MainUtils.showImage(mImage_sponsor,logoAVFile.getUrl(), true);
                        }

                        backAVFile=storeObject.getAVFile("banner");

                        if (backAVFile != null){
                            // The completion listener hides the thumbnail placeholder once the
                            // banner image is shown. The same listener is used when a new banner
                            // is picked.
                            MainUtils.showImage(imageView,backAVFile.getUrl(),true, new MainUtils.CompleteListener() {
                                @Override
                                public void doSomething() {
                                    imageThumd.setVisibility(View.GONE);
                                }
                            });
                        }
                        if(!TextUtils.isEmpty(storeObject.getString("name"))){
                            title.setText(storeObject.getString("name"));
                        }

                        if(!TextUtils.isEmpty(storeObject.getString("simpleInfo"))){
                            simpleInfo.setText(storeObject.getString("simpleInfo"));
                        }

                        // The label reads passed (已通过) when isCertificated is true and not passed
                        // (未通过) otherwise.
                        if(storeObject.getBoolean("isCertificated")){
                            status.setText("已通过");
                        }else{
                            status.setText("未通过");
                        }

                        if(!TextUtils.isEmpty(storeObject.getString("realCreateTime"))){
                            mTextTime.setText(storeObject.getString("realCreateTime"));
                        }

                        if(!TextUtils.isEmpty(storeObject.getString("storeAddr"))){
                            mTextAdress.setText(storeObject.getString("storeAddr"));
                        }

                        if(!TextUtils.isEmpty(storeObject.getString("contactPhone"))){
                            mTextPhone.setText(storeObject.getString("contactPhone"));
                        }

                        if(!TextUtils.isEmpty(storeObject.getString("contactEmail"))){
                            mTextEmail.setText(storeObject.getString("contactEmail"));
                        }

                        // detailInfo_2 is the ordered list of ECDetailInfo objects, and its order
                        // becomes the display order of storyList.
                        storyAVObjects=(ArrayList<AVObject>)storeObject.getList("detailInfo_2");

                        if(storyAVObjects!=null&&storyAVObjects.size()>0){
                            // Kept for updateBrand, which reuses these objects for items that
                            // still carry their objectId.
                            copyAVObjects.addAll(storyAVObjects);
                            for(AVObject object:storyAVObjects){
                                StoryModel model=new StoryModel();
                                model.setObjectId(object.getObjectId());
                                // An element with non-empty content becomes a text item. Any other
                                // element is taken as an image item with the URL of its image
                                // file, so loaded image items hold server URLs while items added
                                // in this session hold local paths.
                                if(object.getString("content")!=null&&!TextUtils.isEmpty(object.getString("content"))){
                                    model.setText(object.getString("content"));

                                }else{

                                    model.setImage(object.getAVFile("image").getUrl());

                                }
                                // The same model instance goes into both lists, so later changes
                                // to a model are seen through either list.
                                storyList.add(model);
                                copyList.add(model);
                            }

                            // The adapter is created the first time there are items, either here
                            // or in onActivityResult. Later additions only notify it.
                            if (adapter==null){
                                adapter=new StoryAdapter(BrandActivity.this,storyList);
                                mDragListView.setAdapter(adapter);
                            }else{
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }else{
                        status.setVisibility(View.GONE);
                    }

                }else{
                    // Only error code 107 gets a toast, the network-error message. isCheck stays
                    // false for this activity instance, so the upload button does nothing.
                    if(e.getCode()==107){
                        MainUtils.showToast(getApplication(),"网络异常");
                    }
                }
            }

        });

    }

    @Override
    public void onClick(View v) {

        // This branch is a separate if, so after it runs the chain below is checked too. None of
        // that chain's ids match the logo view, so nothing more happens.
        if (v.getId()==R.id.mImage_sponsor) {
            dialogs=new PhotoDialog(this);
            dialogs.setCameraListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the photo into logo.jpg under the brand directory, which
                    // is created if absent. onActivityResult and the crop step read and overwrite
                    // that same file.
                    String path= ConstValue.getRoot()+ConstValue.BRAND_PATH;
                    File dir=new File(path);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    File file=new File(dir,"logo.jpg");

                    Uri mOutPutFileUri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);

                    startActivityForResult(intent,ADD_LOGO_TAKE);

                }
            });

            dialogs.setPhotoListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    // The gallery result is handed to MainUtils.photoImage together with the
                    // logo.jpg target in onActivityResult, so both logo sources end up at the same
                    // path.
                    intent=new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent,ADD_LOGO_PHOTO);
                }
            });
            dialogs.show();
        }

        // The banner follows the same two paths as the logo, but it uses background.jpg and the
        // ADD_BACKGROUND codes and skips cropping.
        if(v.getId()==R.id.imageView){
            dialogs=new PhotoDialog(this);
            dialogs.setCameraListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String path=ConstValue.getRoot()+ConstValue.BRAND_PATH;
                    File dir=new File(path);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    File file=new File(dir,"background.jpg");

                    Uri mOutPutFileUri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);

                    startActivityForResult(intent,ADD_BACKGROUND_TAKE);
                }
            });

            dialogs.setPhotoListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    intent=new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent,ADD_BACKGROUND_PHOTO);
                }
            });
            dialogs.show();
        }else if(v.getId()==R.id.mshopaddxinxi){
            dialogs=new PhotoDialog(this);
            // The same two-button dialog is relabelled here. The camera button adds a text item
            // through AddTextActivity, and the photo button adds image items through
            // ImageGroupActivity.
            dialogs.setCameraText("添加文字信息");
            dialogs.setPhotoText("添加照片");
            dialogs.setCameraListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    intent=new Intent();
                    intent.setClass(BrandActivity.this,AddTextActivity.class);
                    startActivityForResult(intent,ADD_TEXT);
                }
            });

            dialogs.setPhotoListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogs.dismiss();
                    intent=new Intent();
                    intent.setClass(BrandActivity.this,ImageGroupActivity.class);
                    startActivityForResult(intent,ADD_PHOTO_WALL);
                }
            });
            dialogs.show();

        }else if(v.getId()==R.id.mUploadall){
            // Nothing is uploaded until the store query has returned, so no second store is made.
            if (!isCheck) {
                return;
            }
            // With no store yet, a new ECStore is built and uploaded straight away, without the
            // confirmation below.
            if (storeObject == null) {
                storeObject=new AVObject("ECStore");
                updateBrand();
            }else{
                // Uploading always clears isCertificated, so a certified store must be reviewed
                // again. In that case the user is asked to confirm (the message says the operation
                // needs re-review) before anything is changed.
                if(storeObject.getBoolean("isCertificated")){
                    alertDialog=new AlertDialog.Builder(BrandActivity.this).setTitle("提示")
                            .setMessage("此操作需要重新审核，确定要执行吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                    storeObject.put("isCertificated",false);
                                    updateBrand();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();

                                }
                            }).create();
                    alertDialog.show();
                }else{
                    // An uncertified store is uploaded without asking, and isCertificated is still
                    // set to false explicitly.
                    storeObject.put("isCertificated",false);
                    updateBrand();
                }

            }

        }

    }

    /**
     * Copies the form into storeObject and validates phone and email. On a background thread it
     * then saves each new story item and builds the ordered list of detail objects, and finally it
     * saves the store. The progress dialog cannot be cancelled and stays up until validation
     * fails, an item save fails, or the store save callback runs.
     */
    private void updateBrand(){

        final ProgressDialog dialog=new ProgressDialog(BrandActivity.this);
        dialog.setMessage("正在上传……");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        if(logoAVFile!=null){
            storeObject.put("logo", logoAVFile);
        }

        storeObject.put("storeType",1);

        if(backAVFile!=null){
            storeObject.put("banner",backAVFile);
        }

        // Empty fields are skipped rather than cleared, so emptying a field in the form leaves the
        // old server value in place.
        if(!TextUtils.isEmpty(title.getText().toString().trim())){
            storeObject.put("name",title.getText().toString().trim());
        }

        if(!TextUtils.isEmpty(simpleInfo.getText().toString().trim())){
            storeObject.put("simpleInfo",simpleInfo.getText().toString().trim());
        }

        if(!TextUtils.isEmpty(mTextTime.getText().toString().trim())){
            storeObject.put("realCreateTime",mTextTime.getText().toString().trim());
        }
        if(!TextUtils.isEmpty(mTextAdress.getText().toString().trim())){
            storeObject.put("storeAddr",mTextAdress.getText().toString().trim());
        }

        // Phone and email are checked only when filled in. A bad value shows a toast and stops
        // before any save, but the values put above stay on storeObject in memory and go out with
        // the next successful upload.
        if(!TextUtils.isEmpty(mTextPhone.getText().toString().trim())){
            if(StringUtils.isMobileNO(mTextPhone.getText().toString().trim())){
                storeObject.put("contactPhone",mTextPhone.getText().toString().trim());
            }else{
                MainUtils.showToast(getApplication(),"手机格式不正确");
                dialog.dismiss();
                return;
            }
        }

        if(!TextUtils.isEmpty(mTextEmail.getText().toString().trim())){
            if(StringUtils.isEmail(mTextEmail.getText().toString().trim())){
                storeObject.put("contactEmail",mTextEmail.getText().toString().trim());
            }else{
                MainUtils.showToast(getApplication(),"邮箱格式不正确");
                dialog.dismiss();
                return;
            }
        }

        // Setting owner each time links a newly created store to the current user, which is what
        // the query in ini matches on.
        storeObject.put("owner", AVUser.getCurrentUser());

        // The task returns the first exception thrown while saving story items, or null when every
        // item is ready. The store is saved from onPostExecute only in the null case.
        new AsyncTask<Void,Void,Exception>(){

            @Override
            protected Exception doInBackground(Void... params) {
                // storyAVObjects may be null when the loaded store had no detailInfo_2 list.
                // Either way it starts empty here and is refilled below in storyList order.
                if(storyAVObjects!=null){
                    storyAVObjects.clear();
                }else{
                    storyAVObjects=new ArrayList<AVObject>();
                }

                if(storyList.size()>0){
                    for(StoryModel model:storyList){
                        // A model without an objectId was added in this session and gets a new
                        // ECDetailInfo object. If any save here throws, the upload stops and the
                        // store is not saved.
                        if(model.getObjectId()==null||TextUtils.isEmpty(model.getObjectId())){
                            try {
                                AVObject object=new AVObject("ECDetailInfo");
                                if(model.getText()!=null&&!TextUtils.isEmpty(model.getText())){
                                    object.put("content", model.getText());
                                    // Type 1 marks a text item and type 0 an image item. The
                                    // loading code in ini tells the two apart by content instead.
                                    object.put("type",1);
                                }else{
                                    // For an image item, model.getImage() is a local file path.
                                    // Its dimensions are read with a bounds-only decode and stored
                                    // as height and width metadata on the file, which is then
                                    // saved synchronously; blocking is fine because this runs on
                                    // the AsyncTask's worker thread.
                                    final AVFile avFile=AVFile.withAbsoluteLocalPath("detail.jpg", model.getImage());

                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;

                                    //Returns null, sizes are in the options variable
                                    BitmapFactory.decodeFile(model.getImage(), options);
                                    avFile.addMetaData("height",options.outHeight);
                                    avFile.addMetaData("width",options.outWidth);

                                    avFile.save();

                                    object.put("type",0);
                                    object.put("image",avFile);
                                }

                                // The detail object is saved before it is added, so the list
                                // written to the store holds only saved objects.
                                object.save();
                                storyAVObjects.add(object);

                            } catch (Exception e) {
                                e.printStackTrace();
                                return e;
                            }

                        }else {
                            // A model with an objectId was loaded from the server, so its stored
                            // object is reused instead of saved again.
                            for(AVObject object:copyAVObjects){
                                // Every loaded object that matches the model is appended at the
                                // model's position. Loaded objects whose models were deleted from
                                // storyList match nothing and drop out of detailInfo_2.
                                if(equalsStoryModel(object, model)){
                                    storyAVObjects.add(object);
                                }
                            }
                        }

                    }
                }
                return null;
            }

            // onPostExecute runs on the main thread, where the dialog and toasts are handled and
            // the final store save starts.
            @Override
            protected void onPostExecute(Exception error) {
                super.onPostExecute(error);

                if(error!=null){
                    dialog.dismiss();
                    MainUtils.showToast(getApplication(),"上传错误，请重试");
                    return;
                }

                // detailInfo_2 is replaced with the rebuilt list, so deletions and reordering in
                // storyList reach the server.
                storeObject.put("detailInfo_2",storyAVObjects);

                storeObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // The dialog is dismissed whatever the outcome. Error 107 gets the
                        // network-error toast, and any other failure gets the retry message.
                        dialog.dismiss();
                        if(e==null){
                            MainUtils.showToast(getApplication(), "成功");
                        }else{
                            if(e.getCode()==107){
                                MainUtils.showToast(getApplication(),"网络异常");
                            }else{
                                MainUtils.showToast(getApplication(),"上传错误，请重试");
                            }
                        }
                    }
                });
            }
        }.execute();

    }

    /**
     * Stamps the R.drawable.water bitmap into the bottom-right corner of the image at the given
     * path, overwrites that file as JPEG at quality 100, and returns the same path. For example, a
     * 1000x800 photo and a 200x100 stamp put the stamp's top-left corner at (800, 700). Write
     * errors are swallowed, so the path is returned even when the file was not rewritten.
     */
    private String drawWater(String image){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        //Returns null, sizes are in the options variable
        BitmapFactory.decodeFile(image, options);

        // inSampleSize 1 decodes at full resolution. The bounds pass above does not change it.
        options.inSampleSize=1;

        options.inJustDecodeBounds = false;

        Bitmap bitmap1=BitmapFactory.decodeFile(image, options);

        // Drawing goes onto a new ARGB_8888 bitmap because BitmapFactory returns an immutable
        // bitmap by default, and a Canvas needs a mutable one.
        Bitmap newBitmap=Bitmap.createBitmap(bitmap1.getWidth(),bitmap1.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas cv=new Canvas(newBitmap);
        cv.drawBitmap(bitmap1,0,0,null);//在 0，0坐标开始画入src

        Paint paint=new Paint();

        Bitmap w=BitmapFactory.decodeResource(getResources(),R.drawable.water);
        int ww=w.getWidth();
        int wh=w.getHeight();

        cv.drawBitmap(w,bitmap1.getWidth()-ww,bitmap1.getHeight()-wh,paint);

        try {

            OutputStream out = new FileOutputStream(image);
            newBitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
            out.close();
        }catch (Exception e){

        }
        return image;
    }


    /**
     * Text items are matched by their content string and objectId, image items by objectId, so two
     * stored objects with the same text each match only their own model.
     */
    private boolean equalsStoryModel(AVObject object,StoryModel model){

        // An empty text counts as an image item, the same test used when items are loaded and
        // displayed.
        if(model.getText()!=null&&!TextUtils.isEmpty(model.getText())){
            return model.getText().equals(object.getString("content"))&&object.getObjectId().equals(model.getObjectId());
        }else{
            return object.getObjectId().equals(model.getObjectId());
        }
    }

    /**
     * Cancelled results are ignored for every request code. The logo takes two steps: the gallery
     * or camera result goes into logo.jpg, then a crop writes back into the same file and returns
     * as ADD_LOGO_CROP.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode ==RESULT_CANCELED){
            return;

        }

        switch (requestCode) {
            case ADD_LOGO_PHOTO:
                // photoImage gets the result intent and logo.jpg as its target. A null result
                // means no usable image, and the crop is skipped.
                File file=MainUtils.photoImage(this,data,new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"logo.jpg"));
                if (file!=null){
                    // The crop asks for 300x300 output, which also fixes a 1:1 aspect ratio.
                    startImageAction(Uri.fromFile(file), 300, 300, ADD_LOGO_CROP);
                }
                break;
            case ADD_LOGO_TAKE:
                File file1=MainUtils.saveImage(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"logo.jpg"));
                if (file1!=null){
                    startImageAction(Uri.fromFile(file1), 300, 300, ADD_LOGO_CROP);
                }
                break;
            case ADD_LOGO_CROP:
                MainUtils.showImage(mImage_sponsor,ImageDownloader.Scheme.FILE.wrap(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"logo.jpg").getAbsolutePath()),false);
                try {
                    // The new file is uploaded in the background straight away, and logoAVFile is
                    // replaced before that upload ends. A toast reports the outcome, and
                    // updateBrand later puts this object on the store.
                    logoAVFile=AVFile.withFile(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"logo.jpg").getName(), new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"logo.jpg"));
                    logoAVFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e==null){
                                MainUtils.showToast(getApplication(),"success");
                            }else{
                                MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            // The banner cases skip cropping. The picked or taken image in background.jpg is
            // shown, the placeholder is hidden, and the file is uploaded and kept in backAVFile.
            case ADD_BACKGROUND_PHOTO:
                File file2=MainUtils.photoImage(this,data,new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg"));
                if (file2==null){
                    break;
                }
                MainUtils.showImage(imageView,ImageDownloader.Scheme.FILE.wrap(file2.getAbsolutePath()),false, new MainUtils.CompleteListener() {
                    @Override
                    public void doSomething() {
                        imageThumd.setVisibility(View.GONE);
                    }
                });
                try {
                    backAVFile=AVFile.withFile(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg").getName(), new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg"));
                    backAVFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e==null){
                                MainUtils.showToast(getApplication(),"success");
                            }else{
                                MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case ADD_BACKGROUND_TAKE:
                File file3=MainUtils.saveImage(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg"));
                if (file3==null){
                    break;
                }
                MainUtils.showImage(imageView,ImageDownloader.Scheme.FILE.wrap(file3.getAbsolutePath()),false, new MainUtils.CompleteListener() {
                    @Override
                    public void doSomething() {
                        imageThumd.setVisibility(View.GONE);
                    }
                });
                try {
                    backAVFile=AVFile.withFile(new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg").getName(), new File(ConstValue.getRoot()+ConstValue.BRAND_PATH+"background.jpg"));
                    backAVFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                           if(e==null){
                               MainUtils.showToast(getApplication(), "success");
                            }else{
                               MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                           }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // ImageGroupActivity must answer with result code 400 and a "list" extra of image
            // paths. Each path is appended as an image item with no objectId, so updateBrand saves
            // it as a new detail object.
            case ADD_PHOTO_WALL:
                if(data!=null&&resultCode==400){
                    ArrayList<String> strList=(ArrayList<String>)data.getExtras().get("list");
                    for(String str:strList){
                        StoryModel model=new StoryModel();
                        model.setImage(str);
                        storyList.add(model);
                    }
                    if (adapter==null){
                        adapter=new StoryAdapter(BrandActivity.this,storyList);
                        mDragListView.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // AddTextActivity returns the text under the "data" extra. When it is absent, nothing
            // is added.
            case ADD_TEXT:
                if(data!=null) {
                    String text = data.getExtras().getString("data", null);
                    if(text!=null) {
                        StoryModel model=new StoryModel();
                        model.setText(text);
                        storyList.add(model);
                        if (adapter==null){
                            adapter=new StoryAdapter(BrandActivity.this,storyList);
                            mDragListView.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The contents of storyList are replaced by the edited list from EditStoryActivity.
            // The adapter already exists here because EditStoryActivity is launched only from an
            // adapter row.
            case EDIT_DETAIL_STORY:
                 storyList.clear();
                 ArrayList<StoryModel> models=(ArrayList<StoryModel>)data.getExtras().get("imagesPath");
                 storyList.addAll(models);
                 adapter.notifyDataSetChanged();
                break;

        }

    }



    /**
     * Starts an activity for the com.android.camera.action.CROP intent on the image at uri. The
     * output is written back to the same uri, so the crop overwrites its input, and return-data
     * false keeps the bitmap out of the result intent. The result arrives under requestCode.
     */
    private void startImageAction(Uri uri, int outputX, int outputY,
                                  int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect extras equal to the output size give the crop frame that ratio; for example, 300
        // and 300 give a square.
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);

    }


    /**
     * Row adapter over storyList, with list and mInflate coming from TedoBaseAdapter. Each row
     * shows either the text or the image of its model and opens an edit, delete or cancel dialog
     * when tapped.
     */
    private class StoryAdapter extends TedoBaseAdapter<StoryModel>{

        public StoryAdapter(Context context, ArrayList<StoryModel> list) {
            super(context, list);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            LinearLayout linear = (LinearLayout) mInflate.inflate(R.layout.item_image, null);
            final ImageViewWithProgress image = (ImageViewWithProgress) linear.findViewById(R.id.imageView);
            TextView text=(TextView)linear.findViewById(R.id.mTextView);
            // Tapping the image or the text opens the same option dialog. Its listeners are
            // repeated below for the text view.
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog=new Dialog(BrandActivity.this,R.style.Translucent_NoTitle);
                    dialog.setContentView(LayoutInflater.from(getApplication()).inflate(R.layout.option_image,null));
                    dialog.findViewById(R.id.mTextEdit).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(BrandActivity.this, EditStoryActivity.class);
                            // The whole storyList goes to EditStoryActivity as a Serializable
                            // extra, so StoryModel objects must be serializable. The edited list
                            // comes back under the same key.
                            intent.putExtra("imagesPath",storyList);
                            startActivityForResult(intent, EDIT_DETAIL_STORY);
                        }
                    });

                    dialog.findViewById(R.id.mTextDelete).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Deleting only changes storyList. The server sees it on the next
                            // upload, when the item drops out of detailInfo_2.
                            storyList.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    dialog.findViewById(R.id.mTextCancle).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog=new Dialog(BrandActivity.this,R.style.Translucent_NoTitle);
                    dialog.setContentView(LayoutInflater.from(getApplication()).inflate(R.layout.option_image,null));
                    dialog.findViewById(R.id.mTextEdit).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            Intent intent = new Intent();
                            intent.setClass(BrandActivity.this, EditStoryActivity.class);
                            intent.putExtra("imagesPath",storyList);
                            startActivityForResult(intent, EDIT_DETAIL_STORY);
                        }
                    });

                    dialog.findViewById(R.id.mTextDelete).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            storyList.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    dialog.findViewById(R.id.mTextCancle).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });

            linear.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
            
            StoryModel storyModel=list.get(position);
            // A non-empty text makes a text row with the image hidden. Otherwise the row shows the
            // image and hides the text.
            if(storyModel.getText()!=null&&!TextUtils.isEmpty(storyModel.getText())){
                text.setText(storyModel.getText());
                image.setVisibility(View.GONE);
            }else{
                text.setVisibility(View.GONE);

                // Loaded image items hold http or https URLs and are fetched remotely. Items added
                // in this session hold local paths and go through showFileImage.
                if(list.get(position).getImage().startsWith("http://")||list.get(position).getImage().startsWith("https://")){
                    MainUtils.showImage(image, list.get(position).getImage(), true);
                }else{
                    MainUtils.showFileImage(image,list.get(position).getImage(),false);
                }
            }

            return linear;
        }
    }

    /**
     * Opens a bottom-aligned dialog with year, month and day wheels, and each change writes a date
     * such as "2012年02月29日" into mView. The day wheel has no items until the month wheel changes,
     * because only updateDays gives it an adapter.
     */
    private void timePicker(final EditText mView) {
        Dialog dialog = new Dialog(this,R.style.Translucent_NoTitle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_wheel_category, null);
        TextView textTitle = (TextView)view.findViewById(R.id.title);
        textTitle.setText("请选择时间");

        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM|Gravity.LEFT);

        lp.width = CommonMethod.getWidth(this);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        mYearWheel = (WheelView)dialog.findViewById(R.id.wheelOne);
        mYearWheel.setVisibility(View.VISIBLE);

        mMonthWheel = (WheelView)dialog.findViewById(R.id.wheelTwo);
        mDayWheel = (WheelView)dialog.findViewById(R.id.wheelThree);

        mYearWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mYearData));
        mMonthWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthData));

        mYearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A new year redoes February's days and the text. Until a month is picked there are
                // no days, and the month listener reads the year then.
                if(mDayWheel.getViewAdapter()!=null){
                    int year=Integer.parseInt(mYearData[newValue]);
                    if(mMonthWheel.getCurrentItem()==1){
                        // A year is a leap year when divisible by 4 but not by 100, or divisible
                        // by 400. In the range 2002 to 2015, 2004, 2008 and 2012 give 29 days and
                        // the rest give 28. This is recomputed only when February (index 1) is
                        // selected.
                        updateDays(((year%4==0 && year%100!=0)||year%400==0) ? 29 : 28);
                    }
                    // The day index falls back to 0 when it is past the end of the new list. For
                    // example, day 29 (index 28) shows "01" after moving from 2012 to 2013 with
                    // February selected.
                    int day=mDayWheel.getCurrentItem()<mDayData.length ? mDayWheel.getCurrentItem() : 0;
                    mView.setText(year+"年"+mMonthData[mMonthWheel.getCurrentItem()]+"月"+mDayData[day]+"日");
                }
            }
        });

        mMonthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The year read here is the one currently selected, so picking the year first and
                // the month second gives the right February length.
                int year=Integer.parseInt(mYearData[mYearWheel.getCurrentItem()]);
                int month=Integer.parseInt(mMonthData[newValue]);
                //fb 为真即闰年
                boolean fb = (year%4==0 && year%100!=0)||year%400==0;

                // The 28/29 result stands only for February. Every other month is overwritten with
                // 30 or 31 below, so updateDays runs twice for those months. For example, 2012 and
                // February give 29, 2013 and February give 28, and April gives 30.
                if(fb && month == 2){
                    updateDays(29);
                }else{
                    updateDays(28);
                }

                if(month == 1){
                    updateDays(31);
                }else if(month == 3){
                    updateDays(31);
                }else if(month == 4){
                    updateDays(30);
                }else if(month == 5){
                    updateDays(31);
                }else if(month == 6){
                    updateDays(30);
                }else if(month == 7){
                    updateDays(31);
                }else if(month == 8){
                    updateDays(31);
                }else if(month == 9){
                    updateDays(30);
                }else if(month == 10){
                    updateDays(31);
                }else if(month == 11){
                    updateDays(30);
                }else if(month == 12){
                    updateDays(31);
                }

                // The current day index is kept only if it is not the first entry and lies within
                // the new day list. Otherwise day 01 is shown. Example: index 30 (day 31) moving to
                // a 30-day month falls back to "01".
                if(mDayWheel!=null && (mDayWheel.getCurrentItem()!=0)&&(mDayWheel.getCurrentItem()<mDayData.length)){
                    mView.setText(year+"年"+mMonthData[newValue]+"月"+mDayData[mDayWheel.getCurrentItem()]+"日");
                }else if(mDayData!=null && mDayData.length>0){
                    mView.setText(year+"年"+mMonthData[newValue]+"月"+mDayData[0]+"日");
                }

            }
        });

        mDayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String year = mYearData[mYearWheel.getCurrentItem()];
                String month = mMonthData[mMonthWheel.getCurrentItem()];
                // mDayData is assigned in updateDays, which is also what gives this wheel its
                // items.
                mView.setText(year + "年" + month + "月" + mDayData[newValue]+"日");
            }
        });

        // The year wheel shows two rows; the month and day wheels show five.
        mYearWheel.setVisibleItems(2); //页面数量
        mMonthWheel.setVisibleItems(5);
        mDayWheel.setVisibleItems(5);

        dialog.show();
    }

    /**
     * Rebuilds mDayData as zero-padded day labels from 01 to num and installs them on the day
     * wheel with a new adapter. For example, num 30 gives "01" through "30".
     */
    private void updateDays(int num){
        mDayData=new String[num];

        for(int i=0;i<num;i++){
            // Days 1 to 9 get a leading zero, so every label is two characters.
            if(i+1<10){
                mDayData[i]="0"+(i+1);
            }else{
                mDayData[i]=""+(i+1);
            }
        }

        mDayWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mDayData));
    }
}
