/*
 * Resets an account password with an SMS code. Tapping the code button with an 11-character phone
 * entry asks the AVUser backend to send a reset code. On success a Timer ticks every second and
 * posts to a Handler that counts down on the button and keeps it disabled. The step button then
 * sends the code and the new password, typed twice, and on success opens MainActivity and closes
 * this screen. The Timer is shared by the countdown, a repeated request and onDestroy, each of
 * which may cancel it.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetActivity extends BaseActivity implements
        View.OnClickListener {
    Intent intent;
    private int timeCount = 60;
    private EditText mcode, phone, regit_pwd_01, regit_pwd_02;
    private Button mBtn_step;
    private String number;
    private Button token;
    private Timer timer;
    private TitleRelativeLayout titleBar;
    /**
     * Timer tasks run off the main thread, so they only post an empty message, and all view
     * updates happen in this handler, which is bound to the thread that constructed the activity.
     */
    private Handler handle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // With timeCount starting at 60, the button shows 60 down to 0 over 61 ticks. The next
            // tick, about 61 seconds after the request, resets the count, stops the timer and
            // re-enables the button.
            if (timeCount >= 0) {
                token.setText(timeCount + "");
                timeCount--;
                token.setEnabled(false);
            } else {
                timeCount = 60;
                timer.cancel();
                token.setEnabled(true);
                token.setText("重新获取");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        initView();
    }

    private void initView() {
        mBtn_step = (Button) findViewById(R.id.mBtn_step);
        token = (Button) findViewById(R.id.regit_token);
        phone = (EditText) findViewById(R.id.username_edit01);
        mcode = (EditText) findViewById(R.id.mCodeEdit);
        regit_pwd_01 = (EditText) findViewById(R.id.regit_pwd_01);
        regit_pwd_02 = (EditText) findViewById(R.id.regit_pwd_02);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);

        mBtn_step.setOnClickListener(this);
        token.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        intent = new Intent();
        switch (v.getId()) {
            case R.id.regit_token:
                number = phone.getText().toString();
                // Only an entry of exactly 11 characters sends a request; any other length is
                // ignored without a message.
                if (number.length() == 11) {
                    sendCode();
                }
                break;
            case R.id.mBtn_step:
                number = phone.getText().toString();
                String strcode = mcode.getText().toString().trim();
                if (TextUtils.isEmpty(strcode)) {
                    MainUtils.showToast(getApplication(), "验证码不能为空！");
                } else {
                    final String prePwd = regit_pwd_01.getText().toString().trim();
                    String postPwd = regit_pwd_02.getText().toString().trim();
                    // Both entries are trimmed, must match, and must be at least 6 characters:
                    // "abc123" twice passes, while "abc12" or a mismatch shows the check-input
                    // toast.
                    if (prePwd.length() >= 6 && prePwd.equals(postPwd)) {
                        AVUser.resetPasswordBySmsCodeInBackground(strcode, prePwd, new UpdatePasswordCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    MainUtils.showToast(getApplication(), "success");
                                    Intent intent = new Intent();
                                    intent.setClass(ForgetActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    MainUtils.showToast(getApplication(), "重置失败，请检查验证码后重试");
                                }
                            }
                        });
                    } else {
                        MainUtils.showToast(getApplication(), "请检查输入！");
                    }

                }
                break;
        }
    }

    private void sendCode() {
        AVUser.requestPasswordResetBySmsCodeInBackground(phone.getText().toString(), new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    setTokenDisenable();
                } else if (e.getCode() == 213) {
                    MainUtils.showToast(getApplication(), "您还没有注册过");
                } else if (e.getCode() == 107) {
                    MainUtils.showToast(getApplication(), "无法连接网络");
                } else {
                    MainUtils.showToast(getApplication(), "未知错误,稍后请重试");
                }
            }
        });
    }

    /**
     * Cancelling any earlier timer first keeps a second request from running two countdowns that
     * would each decrement timeCount every second. The new task fires at once and then every 1000
     * ms.
     */
    public void setTokenDisenable() {
        mBtn_step.setEnabled(true);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handle.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so it no longer posts countdown messages after the activity is gone.
        if (timer != null) timer.cancel();
    }
}
