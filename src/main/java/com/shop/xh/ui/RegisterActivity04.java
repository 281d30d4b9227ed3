/*
 * Runs the last registration step: it takes a password and its confirmation and creates the AVUser
 * from everything the earlier steps put in the launching intent. The done action validates the
 * passwords first. It then fills the user with the card image references, name, user type 2,
 * encoded ID number, current installation ID and phone, and saves it in the background. On success
 * it calls ExitAppUtils' finish and opens MainActivity. On failure it shows the server's message
 * and keeps the form open for another try.
 */
package com.shop.xh.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.exception.ExitAppUtils;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;

public class RegisterActivity04 extends BaseActivity{
    private EditText mpwdmima,mpwdqueren;
    private TitleRelativeLayout titleregister;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_activity04);
        ini();
        titleregister.setText("注册");
        titleregister.addTextView("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before comparing, so spaces at the ends are ignored. The
                // mismatch check runs before the length check. For example, "abc12" typed twice
                // passes the first check but is rejected for having 5 characters.
                if(!mpwdmima.getText().toString().trim().equals(mpwdqueren.getText().toString().trim())){
                    MainUtils.showToast(getApplication(),"密码不一致！");
                }else{
                    if(mpwdmima.getText().toString().trim().length()<6){
                        MainUtils.showToast(getApplication(),"密码不能少于6位！");
                    }else{
                        final ProgressDialog dialog=new ProgressDialog(RegisterActivity04.this);
                        dialog.setMessage("注册中……");
                        dialog.show();
                        AVUser user=new AVUser();
                        // Reads the extras written by RegisterActivity03. strList holds the
                        // uploaded file IDs, which are stored on the user as file references
                        // rather than plain strings.
                        user.put("identityCardImages", getAVFiles((ArrayList<String>)getIntent().getExtras().get("strList")));
                        user.put("nickName", getIntent().getExtras().getString("nickName"));
                        user.put("userType",2);
                        user.put("identityCardNumber",getIntent().getExtras().getString("cardNum"));
                        // Links the new account to this device's push installation through its
                        // object ID.
                        user.put("sellerInstallationId", AVInstallation.getCurrentInstallation().getObjectId());
                        user.setPassword(mpwdmima.getText().toString().trim());
                        // The phone number serves as both the login name and the mobile number, so
                        // it is the number that RegisterActivity02 verified and passed along.
                        user.setUsername(getIntent().getExtras().getString("phone"));
                        user.setMobilePhoneNumber(getIntent().getExtras().getString("phone"));
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // The dialog is dismissed before either branch runs, so a failed
                                // save leaves the form usable.
                                dialog.dismiss();
                                if(e==null){
                                    MainUtils.showToast(getApplication(),"注册成功！");
                                    ExitAppUtils.getInstance().finish();
                                    Intent intent=new Intent();
                                    intent.setClass(getApplication(), MainActivity.class);
                                    startActivity(intent);
                                }else{
                                    MainUtils.showToast(getApplication(),e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }

            }
        });
        titleregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity04.this.finish();
            }
        });
    }

    /**
     * Builds pointer objects of the _File class from the IDs without fetching them. Order and
     * count follow strList, and a missing "strList" extra arrives as null and throws in the loop.
     */
    private ArrayList<AVObject> getAVFiles(ArrayList<String> strList){
        ArrayList<AVObject> avFiles=new ArrayList<>();
        for(String str:strList){
            avFiles.add(AVObject.createWithoutData("_File", str));
        }
        return avFiles;
    }

    public void ini(){
        mpwdqueren= (EditText) findViewById(R.id.mpwdqueren);
        mpwdmima= (EditText) findViewById(R.id.mpwdmima);
        titleregister= (TitleRelativeLayout) findViewById(R.id.titleregister);
    }
}
