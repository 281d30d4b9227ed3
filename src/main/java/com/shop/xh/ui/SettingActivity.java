/*
 * Settings screen with log-out, feedback by email, and links to the about, usage and account
 * screens. onCreate binds each row to onClick, which switches on the view id. Log-out uses
 * exitDialog, a static helper that builds a bottom dialog and leaves it to the caller to show it
 * and wire its exit button.
 */
package com.shop.xh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
    private RelativeLayout feedback,about,protocol,account;
    private TextView logout;
    private TitleRelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        feedback = (RelativeLayout) findViewById(R.id.feedback);
        about = (RelativeLayout) findViewById(R.id.about);
        protocol = (RelativeLayout) findViewById(R.id.protocol);
        account = (RelativeLayout) findViewById(R.id.account);
        logout = (TextView) findViewById(R.id.logout);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        logout.setOnClickListener(this);
        account.setOnClickListener(this);
        protocol.setOnClickListener(this);
        about.setOnClickListener(this);
        feedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.logout:
                final Dialog dialogs=exitDialog(SettingActivity.this);
                // The buttons are found in the dialog's own view. The cancel listener set below
                // replaces the one exitDialog installed, and it has the same effect.
                final Button mdialog_exit = (Button) dialogs.findViewById(R.id.mdialog_exit);
                Button selected_cancle_exit = (Button)dialogs.findViewById(R.id.selected_cancle_exit);
                dialogs.show();
                mdialog_exit.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        dialogs.dismiss();
                        // The screen closes only when a user was logged in. With no current user,
                        // the exit button just dismisses the dialog.
                        if (AVUser.getCurrentUser()!=null){
                            AVUser.logOut();
                            finish();
                        }
                    }
                });
                selected_cancle_exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogs.dismiss();
                    }
                });
                break;
            case R.id.feedback:
                // ACTION_SENDTO with a mailto URI only matches mail apps. With none installed,
                // startActivity throws ActivityNotFoundException and the user is told so.
                Intent data=new Intent(Intent.ACTION_SENDTO);
                data.setData(Uri.parse("mailto:feedback@shop.example"));
                // The subject is prefilled. The user writes the body in the mail app.
                data.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
                try {
                    startActivity(data);
                } catch (ActivityNotFoundException e) {
                    MainUtils.showToast(this, "没有可用的邮件应用");
                }
                break;
            case R.id.about:
                    // Declared in this case, intent stays in scope for the cases below it, which
                    // assign it without declaring it again.
                    Intent intent=new Intent();
                    intent.setClass(this,AboutActivity.class);
                    startActivity(intent);//关于页面
                break;
            case R.id.protocol:
                    intent=new Intent();
                    intent.setClass(this,ServerActivity.class);
                    startActivity(intent);//使用说明页面
                break;
            case R.id.account:
                    intent=new Intent();
                    intent.setClass(this,AccountActivity.class);
                    startActivity(intent);//账户信息更改页面
                break;
        }
    }
    /**
     * Builds a dialog from dialog_exit with the Translucent_NoTitle style but does not show it.
     * The dialog is anchored to the bottom-left, is as wide as CommonMethod.getWidth reports and
     * wraps its content in height. A tap outside it or on the cancel button dismisses it, and the
     * caller sets the exit button's action.
     */
    public static Dialog exitDialog(Activity mActivity) {

        final Dialog note = new Dialog(mActivity,R.style.Translucent_NoTitle);

        View view = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog_exit, null);
        Button cancle = (Button) view.findViewById(R.id.selected_cancle_exit);

        note.setContentView(view);
        note.setCanceledOnTouchOutside(true);

        Window dialogWindow = note.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        // A full-width layout relies on this width together with the bottom-left gravity, because
        // otherwise the dialog would take its default window size.
        lp.width = CommonMethod.getWidth(mActivity);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only while it is showing, so a repeated tap does
                // nothing.
                if (note != null && note.isShowing()) {
                    note.dismiss();
                }
            }
        });
        return note;
    }

}
