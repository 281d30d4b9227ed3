/*
 * Runs the third registration step: it collects two ID card photos, a name and an ID card number,
 * uploads the photos to AVOSCloud and passes their object IDs on to RegisterActivity04. Tapping
 * either card image opens a PhotoDialog that offers the camera or the gallery. Each choice starts
 * an activity for a result under its own request code. onActivityResult turns that result into a
 * local file, shows it in the matching ImageView, and stores it in files: slot 0 for the left
 * card, slot 1 for the right. The next action checks that both slots and both text fields are
 * filled, and then an AsyncTask uploads the files. Back on the UI thread, the task builds the
 * intent for the next step from avFiles and the text fields.
 */
package com.shop.xh.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVFile;
import com.shop.xh.R;
import com.shop.xh.common.ConstValue;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.PhotoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RegisterActivity03 extends BaseActivity implements View.OnClickListener{
    private ImageView cardRight,cardLeft;
    private TitleRelativeLayout titleregister;
    /**
     * Request codes that tell onActivityResult which image and which source a result belongs to:
     * TAKE means the camera, PHOTO the gallery, and LEFT and RIGHT the two card images.
     */
    private static final int ADD_LEFT_TAKE=101;//添加照片展示界面左侧按钮
    private static final int ADD_LEFT_PHOTO=102;//添加照片展示界面左侧按钮
    private static final int ADD_RIGHT_TAKE=103;//添加照片展示界面右侧按钮
    private static final int ADD_RIGHT_PHOTO=104;//添加照片展示界面右侧按钮
    private ProgressDialog dialog;
    /**
     * Holds the uploaded files, filled by the background task. It is cleared at the start of each
     * attempt, so its size afterwards shows whether every upload succeeded.
     */
    private List<AVFile> avFiles=new ArrayList<>();
    private EditText cardNum;
    /**
     * Picked images by position: index 0 is the left card and index 1 the right card. A null slot
     * means that image is still missing.
     */
    private File[] files=new File[2];
    private LinearLayout mlinear;
    private EditText mEditName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_activity03);
        cardRight= (ImageView) findViewById(R.id.cardRight);
        cardLeft= (ImageView) findViewById(R.id.cardLeft);
        cardNum= (EditText) findViewById(R.id.cardNum);
        mlinear= (LinearLayout) findViewById(R.id.mlinear);
        mEditName= (EditText) findViewById(R.id.mEditName);
        titleregister= (TitleRelativeLayout) findViewById(R.id.titleregister);
        cardLeft.setOnClickListener(this);
        cardRight.setOnClickListener(this);
        titleregister.setText("注册");
        titleregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity03.this.finish();
            }
        });
        titleregister.addTextView("下一步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in the order photos, name, ID number, and only the first failure
                // is reported. For example, with both photos set and an empty name, only the name
                // toast appears.
                if(files[0]==null||files[1]==null){
                    MainUtils.showToast(getApplication(),"图片未上传完整");
                }else{
                    if(TextUtils.isEmpty(mEditName.getText().toString().trim())){
                        MainUtils.showToast(getApplication(),"用户名不能为空！");
                    }else{
                        if(TextUtils.isEmpty(cardNum.getText().toString().trim())){
                            MainUtils.showToast(getApplication(),"身份证号不能为空！");
                        }else{
                            final ProgressDialog dialog=new ProgressDialog(RegisterActivity03.this);
                            dialog.setMessage("注册中……");
                            dialog.show();
                            // AVFile.save blocks on the network, so the uploads run on a worker
                            // thread. The progress dialog stays up until onPostExecute dismisses
                            // it.
                            new AsyncTask<Void,Void,Void>(){

                                @Override
                                protected Void doInBackground(Void... params) {
                                    avFiles.clear();
                                    // Each file is uploaded under the name card.jpg. An exception
                                    // is only printed, so a failed upload leaves that file out of
                                    // avFiles instead of stopping the loop.
                                    for (File file:files){
                                        try {
                                            AVFile avFile=AVFile.withFile("card.jpg",file);
                                            avFile.save();
                                            avFiles.add(avFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    dialog.dismiss();
                                    // With two slots, fewer than 2 saved files means at least one
                                    // upload failed. For example, if the right image throws,
                                    // avFiles holds 1, the user stays here, and a retry clears the
                                    // list and uploads both again.
                                    if(avFiles.size()<files.length){
                                        MainUtils.showToast(getApplication(),"图片上传失败，请重试");
                                        return;
                                    }
                                    Intent intent=new Intent();
                                    intent.setClass(RegisterActivity03.this,RegisterActivity04.class);
                                    intent.putExtra("nickName",mEditName.getText().toString().trim());
                                    // Only object IDs travel in the intent, and RegisterActivity04
                                    // turns them back into file references. The ID number goes
                                    // through StringUtils.encodeCardNum, and the phone is
                                    // forwarded from this screen's own launching intent. This
                                    // screen is not finished, so back returns to it.
                                    intent.putExtra("strList",getList(avFiles));
                                    intent.putExtra("cardNum", StringUtils.encodeCardNum(cardNum.getText().toString().trim()));
                                    intent.putExtra("phone", getIntent().getExtras().getString("phone"));
                                    startActivity(intent);
                                }
                            }.execute();

                        }
                    }

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A fresh dialog is built on every tap. The clicked view decides whether its camera and
        // gallery callbacks fill the left or the right slot.
        final PhotoDialog dialog=new PhotoDialog(this);
        switch (v.getId()){
            case R.id.cardLeft:
                dialog.setCameraListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Through EXTRA_OUTPUT the camera app writes straight to left.jpg in this
                        // folder, so onActivityResult reads the image from that path rather than
                        // from the returned data. The folder is created first so the file has a
                        // place to go.
                        String img_dir_path=ConstValue.getRoot()+ConstValue.REGISTER_PATH;
                        File folder=new File(img_dir_path);
                        if (!folder.exists()) {//如果文件夹不存在
                            folder.mkdirs();//创建文件夹
                        }
                        File file = new File(folder, "left.jpg");
                        Uri mOutPutFileUri=Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                        startActivityForResult(intent, ADD_LEFT_TAKE);
                    }
                });
                dialog.setPhotoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent=new Intent();
                        // Gallery pick accepts any image type through ACTION_GET_CONTENT, and the
                        // chosen content comes back in the result intent's data.
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, ADD_LEFT_PHOTO);
                    }
                });
                dialog.show();
                break;
            case R.id.cardRight:
                dialog.setCameraListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String img_dir_path=ConstValue.getRoot()+ConstValue.REGISTER_PATH;
                        File folder=new File(img_dir_path);
                        if (!folder.exists()) {//如果文件夹不存在
                            folder.mkdirs();//创建文件夹
                        }
                        // Mirrors the left-card camera flow, but writes right.jpg and uses
                        // ADD_RIGHT_TAKE.
                        File file = new File(folder, "right.jpg");
                        Uri mOutPutFileUri=Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
                        startActivityForResult(intent, ADD_RIGHT_TAKE);
                    }
                });
                dialog.setPhotoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent=new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent,ADD_RIGHT_PHOTO);
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED is processed. A cancelled camera or gallery leaves
        // the current slot unchanged.
        if(resultCode!=RESULT_CANCELED){
            File file;
            switch (requestCode) {
                case ADD_LEFT_TAKE:
                    // The path is built by string concatenation, so it names the file the camera
                    // wrote only when REGISTER_PATH ends with a path separator. For camera
                    // results, a null from MainUtils.saveImage keeps the previous slot value.
                    file=MainUtils.saveImage(new File(ConstValue.getRoot()+ConstValue.REGISTER_PATH+"left.jpg"));
                    if(file!=null){
                        MainUtils.showFileImage(cardLeft, file.getAbsolutePath(), false);
                        files[0] = file;
                    }
                    break;
                case ADD_LEFT_PHOTO:
                    // For gallery picks the slot is assigned even when photoImage returns null.
                    // That clears any earlier image, so the next-step check asks for it again.
                    file=MainUtils.photoImage(this, data, new File(ConstValue.getRoot()+ConstValue.REGISTER_PATH+"left.jpg"));
                    if(file!=null)
                        MainUtils.showFileImage(cardLeft, file.getAbsolutePath(), false);
                    files[0] = file;
                    break;
                case ADD_RIGHT_TAKE:
                    file=MainUtils.saveImage(new File(ConstValue.getRoot()+ConstValue.REGISTER_PATH+"right.jpg"));
                    if(file!=null) {
                        MainUtils.showFileImage(cardRight, file.getAbsolutePath(), false);
                        files[1] = file;
                    }
                    break;
                case ADD_RIGHT_PHOTO:
                    file=MainUtils.photoImage(this, data, new File(ConstValue.getRoot() + ConstValue.REGISTER_PATH + "right.jpg"));
                    if (file != null) {
                        MainUtils.showFileImage(cardRight, file.getAbsolutePath(), false);
                    }
                    files[1] = file;
                    break;
            }
        }
    }

    /**
     * Maps each uploaded file to its object ID in list order. When both uploads succeed, index 0
     * is the left card and index 1 the right.
     */
    private ArrayList<String> getList(List<AVFile> files){
        ArrayList<String> strList=new ArrayList<String>();
        for(AVFile file:files){
            strList.add(file.getObjectId());
        }
        return strList;
    }
}
