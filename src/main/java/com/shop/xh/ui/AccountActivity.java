/*
 * Shows the signed-in user's nickname and a masked identity card number, and opens the
 * password-change screen. onCreate binds the views first, then initData starts loadData and wires
 * the password row, so every field is set before any callback touches it. loadData looks up the
 * user row by the current user's objectId. Its callback fills the nickname and hands the stored
 * card value to a background task, whose result getSimpleString masks before display.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.List;

public class AccountActivity extends BaseActivity {
    private TitleRelativeLayout titleBar;
    private RelativeLayout updatePwd;
    private ImageView orderRight;
    private TextView cardNum,userName;//身份证号和用户名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // initView must run before initData, because loadData's callback and the click listener
        // use the fields it assigns.
        initView();
        initData();
    }

    private void initView() {
        updatePwd = (RelativeLayout) findViewById(R.id.updatePwd);
        orderRight = (ImageView) findViewById(R.id.orderRight);
        cardNum = (TextView) findViewById(R.id.cardNum);
        userName = (TextView) findViewById(R.id.userName);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        // The title bar's image acts as the back control and simply closes this screen.
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.this.finish();
            }
        });
    }

    private void initData() {
        loadData();
        updatePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this,UpdatePwdActivity.class);
                startActivity(intent);
            }
        });
    }
    //获取用户的昵称和身份证号
    private void loadData() {
        AVUser currentUser = AVUser.getCurrentUser();
        // With nobody signed in no query is made, so both text views keep whatever the layout
        // gives them.
        if (currentUser != null){
            AVQuery query = AVUser.getQuery();
            // CACHE_THEN_NETWORK can deliver results twice, first from cache and then from the
            // server, so done may run twice; the second run overwrites the same views.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
            // Matching on objectId selects at most one user row, so only list.get(0) is read.
            query.whereEqualTo("objectId",currentUser.getObjectId());
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // An error or an empty result is ignored, and the screen keeps its default
                    // texts.
                    if (e == null){
                        if (list != null && list.size() >0){
                            userName.setText(list.get(0).getString("nickName"));
                            // The card number is only set when a value is stored; otherwise
                            // cardNum is left untouched.
                            if (!TextUtils.isEmpty(list.get(0).getString("identityCardNumber"))){
                                // StringUtils.decodeCardNum runs on a worker thread, and
                                // onPostExecute puts the masked result back on the UI thread, the
                                // only thread allowed to touch cardNum.
                                new AsyncTask<String,Void,String>(){
                                    @Override
                                    protected String doInBackground(String... params) {
                                        return StringUtils.decodeCardNum(params[0]);
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        super.onPostExecute(s);
                                        cardNum.setText(AccountActivity.this.getSimpleString(s));
                                    }
                                }.execute(list.get(0).getString("identityCardNumber"));
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * 只显示前4位和后4位，中间用星号隐藏
     */
    public String getSimpleString(String cardNumber){
        // Needs at least four characters. For "1234567890" the result is "1234" + "****" + "7890"
        // = "1234****7890". For "1234567" the two ends overlap, giving "1234****4567".
        StringBuffer sb = new StringBuffer();
        sb.append(cardNumber.substring(0,4));
        sb.append("****");
        sb.append(cardNumber.substring(cardNumber.length()-4,cardNumber.length()));
        return sb.toString();
    }
}
