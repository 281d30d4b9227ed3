/*
 * Runs the second registration step: it shows the phone number passed in by the previous screen,
 * asks AVOSCloud to send an SMS code to it, and checks the code the user types before opening
 * RegisterActivity03 with the same number. Tapping the code button calls smsRegister. When the
 * send succeeds, its callback starts a Timer that posts to the Handler once a second. The Handler
 * runs the countdown on the UI thread and cancels the timer when the count runs out. The timer and
 * timeCount are shared by these pieces, and onDestroy cancels the timer.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity02 extends BaseActivity implements View.OnClickListener{
    private EditText mcode;
    private Button getToken;
    /**
     * Seconds left in the resend countdown. The Handler shows this value, decrements it, and
     * resets it to 60 once it drops below zero.
     */
    private int timeCount=60;
    private TextView mPhone;
    private String phone;
    private TitleRelativeLayout titleregister;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_activity02);
        getToken= (Button) findViewById(R.id.getToken);
        mcode= (EditText) findViewById(R.id.mcode);
        titleregister= (TitleRelativeLayout) findViewById(R.id.titleregister);
        getToken.setOnClickListener(this);
        mPhone= (TextView) findViewById(R.id.phone);
        // The launching Intent must carry a "phone" extra, because getExtras() returns null when
        // no extras were supplied.
        phone=getIntent().getExtras().getString("phone");
        mPhone.setText(phone);
        titleregister.setText("注册");
        // The title layout as a whole acts as the back control and just closes this step.
        titleregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity02.this.finish();
            }
        });
        titleregister.addTextView("下一步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token=mcode.getText().toString().trim();
                if(TextUtils.isEmpty(token)){
                    MainUtils.showToast(getApplication(),"验证码不能为空！");
                }else{
                    // The flow only moves forward when the exception is null. The verified phone
                    // is forwarded, and finish() removes this screen from the back stack.
                    AVOSCloud.verifySMSCodeInBackground(token, phone, new AVMobilePhoneVerifyCallback() {
                        @Override
                        public void done(AVException e) {
                            Intent intent=new Intent();
                            if(e==null){
                                intent.setClass(RegisterActivity02.this, RegisterActivity03.class);
                                intent.putExtra("phone",phone);
                                startActivity(intent);
                                finish();
                            }else{
                                MainUtils.showToast(getApplication(),"验证失败！");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.getToken:
                smsRegister();
                break;
            default:break;
        }
    }

    private void smsRegister() {
        HashMap<String,Object> env = new HashMap<String,Object>();
        env.put("appname", "tedo特逗");
        // The env map is sent along with the "Register_Template" template name. The countdown
        // starts only after a successful send, so a failed send leaves the button usable.
        AVOSCloud.requestSMSCodeInBackgroud(phone, "Register_Template", env, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                if(e == null){
                    MainUtils.showToast(getApplication(),"发送成功");
                    setTokenDisenable();
                }else{
                    MainUtils.showToast(getApplication(),"发送失败");
                }
            }
        });
    }

    /**
     * Any running timer is cancelled first, so two timers never tick the same counter. timeCount
     * is not reset here, so a restart continues from the current value. The first tick fires at
     * once (delay 0) and disables the button.
     */
    public void setTokenDisenable(){
        getToken.setEnabled(true);
        if(timer!=null) timer.cancel();
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handle.sendEmptyMessage(0);
            }
        },0,1000);
    }

    private Timer timer;
    /**
     * This Handler is constructed on the main thread during field initialisation, so it is bound
     * to the main looper. handleMessage therefore runs on the UI thread even though the Timer
     * thread sends the messages.
     */
    private Handler handle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Worked count: starting from 60, the button shows 60, 59, … 0 over 61 ticks. On the
            // next tick timeCount is -1, so it is reset to 60, the timer stops, and the button is
            // re-enabled with the retry text.
            if(timeCount>=0){
                getToken.setText(timeCount+"");
                timeCount--;
                getToken.setEnabled(false);
            }else{
                timeCount=60;
                timer.cancel();
                getToken.setEnabled(true);
                getToken.setText("重新获取验证码");
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the Timer thread from posting further ticks to the views of a destroyed
        // activity.
        if(timer!=null) timer.cancel();
    }
}
