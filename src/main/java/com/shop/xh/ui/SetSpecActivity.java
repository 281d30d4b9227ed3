/*
 * Edits one option of a product specification (its stock count, a signed price change and an
 * image) and saves it to the ECSpecificationOption class in the cloud store. onCreate reads the
 * option from extra "data" and the base price from extra "price", then initData fills the form
 * from the stored record if the option already has an objectId. Tapping the image offers camera or
 * gallery, and onActivityResult shows the picture from spec.jpg in the shop folder, uploads it and
 * sets avFile. "完成" builds or reuses object, copies the form into it and saves it; on success it
 * returns the objectId with result code 400 and closes.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.shop.xh.R;
import com.shop.xh.common.ConstValue;
import com.shop.xh.model.SpecSetModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.PhotoDialog;

import java.io.File;
import java.io.IOException;

public class SetSpecActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult: the
     * first for the camera, the second for the gallery.
     */
    private static final int ADD_BACKGROUND_TAKE = 200;
    private static final int ADD_BACKGROUND_PHOTO = 201;
    private EditText changePrice;
    private EditText saveNum;
    private TextView mTextSpec;
    private ImageView imageView;
    private TextView mTextAdd,mTextReduce;
    private Intent intent;
    /**
     * Sign of the price change: true adds to the base price, false subtracts. Both toggle buttons
     * and the loaded record set it, and only the save reads it.
     */
    private boolean isAdd=true;
    private TextView price;
    private TitleRelativeLayout titleBar;
    /**
     * The image to attach, either the stored one loaded in initData or the last picked picture.
     * When it is null, the save sets no goodsImage field.
     */
    private AVFile avFile;
    /**
     * Passed in as extra "data". Its objectId is null for an option that has not been saved yet.
     */
    private SpecSetModel.DetailSpec model;
    /**
     * Stays null until "完成" is tapped. It is then created once, or taken from the option being
     * edited, and any later tap reuses the same object.
     */
    private AVObject object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_spec);
        saveNum= (EditText) findViewById(R.id.saveNum);
        changePrice= (EditText) findViewById(R.id.changePrice);
        imageView= (ImageView) findViewById(R.id.imageView);
        mTextSpec= (TextView) findViewById(R.id.mTextSpec);
        titleBar= (TitleRelativeLayout) findViewById(R.id.titleBar);
        mTextAdd= (TextView) findViewById(R.id.mTextAdd);
        price= (TextView) findViewById(R.id.price);
        mTextReduce= (TextView) findViewById(R.id.mTextReduce);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The base price is only displayed here. The saved priceChange is a separate amount and
        // does not include it.
        price.setText(getIntent().getExtras().getString("price"));
        mTextAdd.setOnClickListener(this);
        mTextReduce.setOnClickListener(this);
        imageView.setOnClickListener(this);
        // This must be set before initData, which reads the option's name and objectId.
        model= (SpecSetModel.DetailSpec) getIntent().getExtras().get("data");
        initData();
        titleBar.addTextView("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (object==null){
                    // A stored option is updated in place through createWithoutData with its
                    // objectId. Without an objectId, a new ECSpecificationOption row is created.
                    object=model.getObjectId()!=null?AVObject.createWithoutData("ECSpecificationOption", model.getObjectId()):new AVObject("ECSpecificationOption");
                }
                if (model!=null){
                    object.put("name",model.getSpecName());
                }
                if (avFile!=null){
                    object.put("goodsImage", avFile);
                }
                if (!TextUtils.isEmpty(saveNum.getText().toString().trim())){
                    // Stock is stored as a double, so an entry of 12 is saved as 12.0. A blank
                    // field leaves goodsNum unset.
                    object.put("goodsNum", Double.parseDouble(saveNum.getText().toString().trim()));
                }
                // An empty price field, or a lone decimal point, is saved as a change of 0.
                if (TextUtils.isEmpty(changePrice.getText().toString().trim().replace(".", ""))){
                    object.put("priceChange", 0);
                }else {
                    // The field holds the magnitude and isAdd gives the sign. Entering 5 with
                    // reduce selected saves -5.0. A 0 is never negated, so it is saved as 0 and
                    // not -0.0.
                    double change=Double.parseDouble(changePrice.getText().toString().trim());
                    if (change!=0&&!isAdd){
                        change=change*-1;
                    }
                    object.put("priceChange", change);
                }
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // The screen only closes on success. On failure it stays open and shows the
                        // error.
                        if (e==null){
                            Intent intent=new Intent();
                            // For a new object, the objectId exists only after this save
                            // completes, so the caller receives it only here, under result code
                            // 400.
                            intent.putExtra("objectId", object.getObjectId());
                            setResult(400, intent);
                            finish();
                        }else {
                            MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the option name, then fetches a stored option in the background and fills the form
     * from it. If the fetch fails, the form stays blank and isAdd keeps its default of true.
     */
    private void initData() {
        mTextSpec.setText(model.getSpecName());
        if (model.getObjectId()!=null){
            AVObject.createWithoutData("ECSpecificationOption", model.getObjectId()).fetchIfNeededInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (e==null&&avObject!=null){
                        // Keeping the stored file in avFile means a save without a new picture
                        // writes the same file back.
                        avFile=avObject.getAVFile("goodsImage");
                        if (avFile!=null){
                            MainUtils.showImage(imageView, avFile.getThumbnailUrl(true, 400, 400), false);
                        }
                        saveNum.setText(avObject.getDouble("goodsNum") + "");
                        // The stored signed change is split into a toggle and a magnitude. For
                        // example, -5.0 selects reduce and shows 5.0. Zero counts as add.
                        if (avObject.getDouble("priceChange")>=0){
                            isAdd=true;
                            addSelected();
                        }else {
                            isAdd=false;
                            reduceSelected();
                        }
                        double value=avObject.getDouble("priceChange");
                        if (value<0){
                            value=value*-1;
                        }
                        changePrice.setText(value + "");
                    }
                }
            });
        }
    }

    /**
     * The two toggles set isAdd and move the highlight. The image opens a PhotoDialog offering
     * camera or gallery.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mTextAdd:
                isAdd=true;
                addSelected();
                break;
            case R.id.mTextReduce:
                isAdd=false;
                reduceSelected();
                break;
            case R.id.imageView:
                final PhotoDialog dialog=new PhotoDialog(SetSpecActivity.this);
                dialog.setCameraListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // 相机
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 拍照后给图片设置一个输出地址
                        String path=ConstValue.getRoot()+ConstValue.SHOP_PATH;
                        // The capture goes to one fixed file, spec.jpg, in the shop folder, so
                        // each new photo overwrites the last. The folder is created first so the
                        // output file can be written, and onActivityResult reads the same path.
                        File file=new File(path);
                        if (!file.exists()){
                            file.mkdirs();
                        }
                        File f=new File(file,"spec.jpg");
                        Uri mOutPutFileUri = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                        startActivityForResult(intent, ADD_BACKGROUND_TAKE);
                    }
                });
                dialog.setPhotoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // 照片
                        intent = new Intent();
                        intent.setType("image/*");// 相片类型
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, ADD_BACKGROUND_PHOTO);
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * The selected button gets white text and the right-hand switch drawable. The other button
     * gets the shared text colour and a transparent background.
     */
    private void reduceSelected() {
        mTextAdd.setTextColor(Color.parseColor("#FA7A87"));
        mTextAdd.setBackgroundColor(Color.TRANSPARENT);
        mTextReduce.setTextColor(Color.WHITE);
        mTextReduce.setBackgroundResource(R.drawable.switch_button_right);
    }

    /**
     * This mirrors reduceSelected, highlighting the add button with the left-hand switch drawable.
     */
    private void addSelected() {
        mTextReduce.setTextColor(Color.parseColor("#FA7A87"));
        mTextReduce.setBackgroundColor(Color.TRANSPARENT);
        mTextAdd.setTextColor(Color.WHITE);
        mTextAdd.setBackgroundResource(R.drawable.switch_button_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result except RESULT_CANCELED is handled, whatever its exact code.
        if (resultCode!=RESULT_CANCELED){
            switch (requestCode){
                case ADD_BACKGROUND_TAKE:
                    // 拍照设置图片
                    MainUtils.showImage(imageView, ImageDownloader.Scheme.FILE.wrap(MainUtils.saveImage(
                            new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg")).getAbsolutePath()), false);
                    try {
                        // avFile points to the new file before the upload finishes; the outcome is
                        // reported only by a toast. If withFile throws, avFile keeps its previous
                        // value.
                        avFile=AVFile.withFile(new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg").getName(),
                                new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg"));
                        avFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e==null){
                                    MainUtils.showToast(getApplication(), "success");
                                }else {
                                    MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case ADD_BACKGROUND_PHOTO:
                    // The gallery result is handled like the camera one, except that
                    // MainUtils.photoImage turns data into the file that is shown. The upload
                    // still reads spec.jpg.
                    MainUtils.showImage(imageView, ImageDownloader.Scheme.FILE.wrap(MainUtils.photoImage(this, data, new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg")).getAbsolutePath()), false);
                    try {
                        avFile=AVFile.withFile(new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg").getName(),
                                new File(ConstValue.getRoot()+ConstValue.SHOP_PATH+"spec.jpg"));
                        avFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e==null){
                                    MainUtils.showToast(getApplication(), "success");
                                }else {
                                    MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }
}
