/*
 * Lets the seller edit each selected specification option of a product (stock count, a price
 * change with a plus or minus toggle, and an image) and saves them as ECSpecificationOption
 * records. The SpecSetModel passed in under "data" is loaded in the background into one MyModel
 * per selected option, and then one row view per model is added to linearSpec in the same order.
 * The rows, myModels and the model's select list are matched by index throughout. Pressing the
 * done button fetches or creates each record, saves it, writes the record ids back into the model
 * and returns the model to the caller.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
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
import java.util.ArrayList;

public class ListSpecActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int ADD_BACKGROUND_TAKE = 200;//拍照取小图
    private static final int ADD_BACKGROUND_PHOTO = 201;//相册取小图
    private TitleRelativeLayout titleBar;
    private LinearLayout linearSpec;
    private SpecSetModel specModel;
    private ArrayList<MyModel>myModels;
    private Boolean isFirst=true;
    /**
     * Reused for both the camera and the gallery request, and replaced on each pick.
     */
    private Intent intent;
    /**
     * Rebuilt from scratch on every save, so it only holds the options of the latest save pass.
     */
    private ArrayList<SpecSetModel.DetailSpec>detailSpecs=new ArrayList<>();
    /**
     * The image view of the row whose picture is being picked, set when that picture is tapped, so
     * onActivityResult knows which row to update.
     */
    private ImageView imageView;
    /**
     * The row model that receives the uploaded image; set together with imageView, so only one
     * image pick is tracked at a time.
     */
    private MyModel myModel;

    /**
     * Editing state for one option row. priceChange holds the size of the change and isAdd holds
     * its sign. An empty objectId marks an option with no saved record yet.
     */
    private class MyModel{
        private String objectId;
        private String imagePath;
        private int saveNum;
        private boolean isAdd=true;
        private Double priceChange;
        private String name;
        private AVFile avFile;

        public AVFile getAvFile() {
            return avFile;
        }

        public void setAvFile(AVFile avFile) {
            this.avFile = avFile;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public int getSaveNum() {
            return saveNum;
        }

        public void setSaveNum(int saveNum) {
            this.saveNum = saveNum;
        }

        public boolean isAdd() {
            return isAdd;
        }

        public void setAdd(boolean isAdd) {
            this.isAdd = isAdd;
        }

        public Double getPriceChange() {
            return priceChange;
        }

        public void setPriceChange(Double priceChange) {
            this.priceChange = priceChange;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_spec);
        linearSpec= (LinearLayout) findViewById(R.id.linearSpec);
        titleBar= (TitleRelativeLayout) findViewById(R.id.titleBar);

        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //添加完成按钮事件
        titleBar.addTextView("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fetching and saving are blocking network calls, so the whole save runs off the
                // main thread and the outcome is reported in onPostExecute.
                new AsyncTask<Void,Void,AVException>() {
                    @Override
                    protected AVException doInBackground(Void... params) {
                        try {
                            // Row i is read together with myModels.get(i) and the select list
                            // entry i, so these three must keep the same order and length.
                            int count=linearSpec.getChildCount();
                            detailSpecs=new ArrayList<SpecSetModel.DetailSpec>();
                            for(int i=0;i<count;i++){
                                MyModel model=myModels.get(i);
                                View  view =linearSpec.getChildAt(i);
                                EditText saveNum= (EditText) view.findViewById(R.id.saveNum);
                                EditText changePrice= (EditText) view.findViewById(R.id.changePrice);
                                AVObject specObject;

                                // An option with an id is fetched and updated in place. Any other
                                // option gets a new record, whose id is known only after save().
                                if(!TextUtils.isEmpty(model.getObjectId())){
                                    specObject=AVObject.createWithoutData("ECSpecificationOption", model.getObjectId()).fetch();
                                }else {
                                    specObject = new AVObject("ECSpecificationOption");
                                }
                                specObject.put("name", model.getName());
                                // A blank stock box leaves goodsNum as it is on a fetched record,
                                // and unset on a new one.
                                if(!TextUtils.isEmpty(saveNum.getText().toString().trim())){
                                    specObject.put("goodsNum",Integer.parseInt(saveNum.getText().toString().trim()));
                                }
                                // Set only after a successful upload in onActivityResult, or when
                                // loaded from an existing record.
                                if(model.getAvFile()!=null){
                                    specObject.put("goodsImage",model.getAvFile());
                                }

                                // Removing the dots means a box holding only "." counts as empty
                                // and is skipped instead of being parsed.
                                if(!TextUtils.isEmpty(changePrice.getText().toString().trim().replace(".", ""))){
                                    Double change=Double.parseDouble(changePrice.getText().toString().trim());
                                    // The box holds a positive amount and the toggle chooses the
                                    // sign. Example: entering "5" with reduce selected stores
                                    // -5.0. Zero is left unsigned, so it is stored as 0.0 and not
                                    // -0.0.
                                    if(change!=0&&!model.isAdd){
                                        change=change*-1;
                                    }
                                    specObject.put("priceChange",change);
                                }
                                specObject.save();
                                // Writing the new id back means that, if a later row fails and the
                                // user presses done again, this row is updated rather than created
                                // a second time.
                                specModel.getSelectList().get(i).setObjectId(specObject.getObjectId());
                                SpecSetModel specSetModel=new SpecSetModel();
                                // DetailSpec is an inner class of SpecSetModel, so a throwaway
                                // outer instance is needed to construct it.
                                SpecSetModel.DetailSpec detailSpec=specSetModel.new DetailSpec();
                                detailSpec.setObjectId(specObject.getObjectId());
                                detailSpec.setSpecName(model.getName());
                                detailSpecs.add(detailSpec);
                            }
                            specModel.setDetailList(detailSpecs);
                        } catch ( AVException e) {
                            Log.e("jiang", e.getLocalizedMessage());
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(AVException e) {
                        super.onPostExecute(e);
                        if (e != null) {
                            // A failed fetch or save keeps the screen open, so the options can
                            // be saved again.
                            MainUtils.showToast(getApplication(), e.getLocalizedMessage());
                            return;
                        }
                        MainUtils.showToast(getApplication(), "success");
                        Intent intent=new Intent();
                        intent.putExtra("data", specModel);
                        // The caller receives result code 400, with the updated model carrying
                        // record ids and the detail list.
                        setResult(400, intent);
                        finish();
                    }
                }.execute();
            }
        });

        // The caller must pass a SpecSetModel under "data"; the "price" extra is read later for
        // every row.
        specModel= (SpecSetModel) getIntent().getExtras().get("data");
        final ArrayList<SpecSetModel.SelectSpec>selectSpecs=specModel.getSelectList();
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The list is built here and only read in onPostExecute, which runs after this
                // method has returned, so the rows match it.
                myModels=new ArrayList<>();
                for(SpecSetModel.SelectSpec selectSpec:selectSpecs){
                    MyModel model=new MyModel();
                    Log.e("jiang","id"+selectSpec.getObjectId());
                    // An option without a record id is shown by name only, with empty stock and
                    // price fields.
                    if(TextUtils.isEmpty(selectSpec.getObjectId())) {
                        model.setName(selectSpec.getSpecName());
                        myModels.add(model);
                        continue;
                    }

                    try {
                        // Each saved option is fetched one at a time, so the load time grows with
                        // the number of options.
                        AVObject avObject = AVObject.createWithoutData("ECSpecificationOption", selectSpec.getObjectId()).fetch();
                        model.setObjectId(selectSpec.getObjectId());
                        model.setName(avObject.getString("name"));
                        if(avObject.getAVFile("goodsImage")!=null){
                            model.setAvFile(avObject.getAVFile("goodsImage"));
                            // The file is kept so that a later save writes the same image back.
                            // The 400 by 400 thumbnail URL is used only for display.
                            model.setImagePath(avObject.getAVFile("goodsImage").getThumbnailUrl(true, 400, 400));
                        }
                        model.setSaveNum(avObject.getInt("goodsNum"));
                        // The sign is split off here and applied again on save. Example: a stored
                        // -5.0 becomes isAdd false and priceChange 5.0, which is shown as "5.0".
                        if(avObject.getDouble("priceChange")>=0){
                            model.setAdd(true);
                        }else {
                            model.setAdd(false);
                        }

                        Double change=avObject.getDouble("priceChange");
                        if(change<0){
                            change=change*-1;//变成正数
                        }
                        model.setPriceChange(change);
                        myModels.add(model);
                    } catch (AVException e) {
                        e.printStackTrace();
                        // The option keeps its row, as one not saved yet, so rows stay paired with
                        // selectSpecs by index.
                        model.setName(selectSpec.getSpecName());
                        myModels.add(model);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                LayoutInflater mInflate=LayoutInflater.from(getApplication());//加载数据
                // Rows are added in list order, which gives the index pairing the save loop
                // depends on.
                for(int i=0;i<myModels.size();i++){
                    // Captured as final so that each row's listeners update their own entry in
                    // myModels.
                    final int position=i;
                    View view=mInflate.inflate(R.layout.item_set_spec, null);
                    final EditText saveNum= (EditText) view.findViewById(R.id.saveNum);
                    final EditText changePrice = (EditText) view.findViewById(R.id.changePrice);
                    final ImageView imageView=(ImageView) view.findViewById(R.id.imageView);
                    final TextView mTextSpec= (TextView) view.findViewById(R.id.mTextSpec);
                    TextView mTextPrice= (TextView) view.findViewById(R.id.textPrice);
                    // Every row shows the same base price from the launching intent.
                    mTextPrice.setText(getIntent().getExtras().getString("price"));
                    final TextView mTextAdd= (TextView) view.findViewById(R.id.mTextAdd);
                    final TextView mTextReduce= (TextView) view.findViewById(R.id.mTextReduce);
                    MyModel model=myModels.get(i);
                    mTextSpec.setText(model.getName());
                    //加载数据
                    if(!TextUtils.isEmpty(model.getObjectId())){
                        saveNum.setText(""+model.getSaveNum());
                        changePrice.setText(""+model.getPriceChange());
                        if(model.getImagePath()!=null)MainUtils.showImage(imageView, model.getImagePath(), true);
                        mTextSpec.setText(model.getName());
                        if(model.isAdd){
                            mTextReduce.setTextColor(Color.parseColor("#FA7A87"));
                            mTextReduce.setBackgroundColor(Color.TRANSPARENT);
                            mTextAdd.setTextColor(Color.WHITE);
                            mTextAdd.setBackgroundResource(R.drawable.switch_button_left);
                        }else {
                            mTextAdd.setTextColor(Color.parseColor("#FA7A87"));
                            mTextAdd.setBackgroundColor(Color.TRANSPARENT);
                            mTextReduce.setTextColor(Color.WHITE);
                            mTextReduce.setBackgroundResource(R.drawable.switch_button_right);
                        }
                    }
                    //添加图片
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remembers the tapped row before the dialog opens, because the camera
                            // or gallery result arrives later in onActivityResult.
                            ListSpecActivity.this.imageView = imageView;
                            myModel = myModels.get(position);
                            final PhotoDialog dialog = new PhotoDialog(ListSpecActivity.this);
                            dialog.setCameraListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    //调用系统拍照功能
                                    ListSpecActivity.this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes to a fixed spec.jpg under the shop folder.
                                    // onActivityResult reads the same path, and each capture
                                    // overwrites the previous one.
                                    String path = ConstValue.getRoot() + ConstValue.SHOP_PATH;

                                    File dir = new File(path);//创建路径
                                    // The folder is created first so that the camera app has
                                    // somewhere to write its output file.
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    File file = new File(dir, "spec.jpg");
                                    Uri uri = Uri.fromFile(file);
                                    ListSpecActivity.this.intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                                    ListSpecActivity.this.startActivityForResult(ListSpecActivity.this.intent, ADD_BACKGROUND_TAKE);
                                }
                            });
                            //从相册中获取
                            dialog.setPhotoListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Opens any app that can return an image; the chosen image
                                    // comes back in the result data.
                                    ListSpecActivity.this.intent = new Intent();
                                /* 开启Pictures画面Type设定为image */
                                    ListSpecActivity.this.intent.setType("image/*");
                                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                                    ListSpecActivity.this.intent.setAction(Intent.ACTION_GET_CONTENT);
                                /* 取得相片后返回本画面 */
                                    ListSpecActivity.this.startActivityForResult(ListSpecActivity.this.intent, ADD_BACKGROUND_PHOTO);
                                }
                            });
                            dialog.show();
                        }
                    });
                    // The toggles only change isAdd and the colors. The sign is applied to the
                    // typed amount when the options are saved.
                    mTextAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myModels.get(position).setAdd(true);
                            mTextReduce.setTextColor(Color.parseColor("#FA7A87"));
                            mTextReduce.setBackgroundColor(Color.TRANSPARENT);
                            mTextAdd.setTextColor(Color.WHITE);
                            mTextAdd.setBackgroundResource(R.drawable.switch_button_left);
                        }
                    });
                    mTextReduce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myModels.get(position).setAdd(false);
                            mTextAdd.setTextColor(Color.parseColor("#FA7A87"));
                            mTextAdd.setBackgroundColor(Color.TRANSPARENT);
                            mTextReduce.setTextColor(Color.WHITE);
                            mTextReduce.setBackgroundResource(R.drawable.switch_button_right);
                        }
                    });

                    //信息储存
                    linearSpec.addView(view);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery leaves the row as it was.
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode){
            case ADD_BACKGROUND_TAKE:
                //保存压缩图片
                File file = MainUtils.saveImage(new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg"));
                MainUtils.showImage(imageView, ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), false);
                try {
                    // Copying myModel to a local means the upload result goes to the row chosen
                    // for this pick, even if another row is tapped while it uploads.
                    final MyModel model = myModel;
                    // The upload runs in the background. The file is attached to the row only on
                    // success, so a failed upload leaves the row's previous image file in place
                    // for saving.
                    final AVFile avFile = AVFile.withFile(new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg").getName(), new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg"));
                    avFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                MainUtils.showToast(getApplication(), "success");
                                model.setAvFile(avFile);
                            } else {
                                MainUtils.showToast(getApplication(), e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case ADD_BACKGROUND_PHOTO:
                //保存压缩图片
                File photoFile = MainUtils.photoImage(ListSpecActivity.this, data, new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg"));
                MainUtils.showImage(imageView, ImageDownloader.Scheme.FILE.wrap(photoFile.getAbsolutePath()), false);
                try {
                    final MyModel model = myModel;
                    final AVFile avFile = AVFile.withFile(new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg").getName(), new File(ConstValue.getRoot() + ConstValue.SHOP_PATH + "spec.jpg"));
                    avFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // Only a finished upload is attached, so saving before this
                                // callback runs stores the row without the new image.
                                model.setAvFile(avFile);
                                MainUtils.showToast(getApplication(), "success");
                            } else {
                                MainUtils.showToast(getApplication(), e.getLocalizedMessage());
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
