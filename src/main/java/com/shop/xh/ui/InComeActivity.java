/*
 * Shows a store's income figures and leads to the bank account and withdrawal screens. loadData
 * reads the ECStore record for the storeId passed in and fills the residual and guarantee cash. It
 * separately sums realMoney over the current user's ECGetCash records into comingMoney. The
 * withdraw action passes storeId and the displayed residual amount to ResidualCashActivity, and
 * onActivityResult runs loadData again so the figures refresh after it returns.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.List;

public class InComeActivity extends BaseActivity {
    private TextView guarateeCash, residualCash, comingMoney;
    private RelativeLayout moneyAccount;
    private String storeId;
    private TitleRelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_income);

        guarateeCash = (TextView)findViewById(R.id.guarateeCash);
        residualCash = (TextView)findViewById(R.id.residualCash);
        moneyAccount = (RelativeLayout)findViewById(R.id.moneyAccount);
        comingMoney = (TextView)findViewById(R.id.comingMoney);
        titleBar = (TitleRelativeLayout)findViewById(R.id.titleBar);
        // On ACTION_UP the bank account screen opens; returning false leaves the event unconsumed
        // for the view's own handling.
        moneyAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        Intent intent = new Intent();
                        intent.setClass(InComeActivity.this,ShowBankActivity.class);
                        startActivity(intent);
                        break;
                }
                return false;
            }
        });
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.addTextView("提现",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is parsed back from the text shown, so it relies on loadData having
                // written a number there; exactly 0 blocks the withdrawal with a toast.
                if (Double.parseDouble(residualCash.getText().toString().trim()) == 0){
                    MainUtils.showToast(getApplication(), "您还没有收入可被提现");
                }else {
                    Intent intent = new Intent();
                    intent.setClass(InComeActivity.this, ResidualCashActivity.class);
                    intent.putExtra("storeId",storeId);
                    intent.putExtra("money",Double.parseDouble(residualCash.getText().toString().trim()));
                    // Request code 0; the result is handled in onActivityResult below.
                    startActivityForResult(intent, 0);
                }
            }
        });

        moneyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(InComeActivity.this,ShowBankActivity.class);
            }
        });

        // Without a storeId nothing is loaded, and the figures keep whatever text the layout gives
        // them.
        storeId = getIntent().getExtras().getString("storeId");
        if (storeId != null)
            loadData();
    }

    private void loadData() {
        AVQuery<AVObject> query = AVQuery.getQuery("ECStore");
        // With CACHE_THEN_NETWORK the callback can run twice, first with cached data and then with
        // the network result, which overwrites it.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.whereEqualTo("objectId", storeId);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Only the first matching record is used; on error or no match the fields keep
                // their current text.
                if (e == null && avObjects != null && avObjects.size() > 0){
                    AVObject storeModel = avObjects.get(0);
                    residualCash.setText(StringUtils.setDoublePrice(storeModel.getDouble("residualCash")));
                    guarateeCash.setText(StringUtils.setDoublePrice(storeModel.getDouble("guarateeCash")));
                }
            }
        });

        //已提现到帐,判断提现请求
        AVQuery<AVObject> getMoneyQuery = AVQuery.getQuery("ECGetCash");
        getMoneyQuery.whereEqualTo("user", AVUser.getCurrentUser());
        getMoneyQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // Records with realMoney 50.0 and 25.5 give 75.5 before formatting; with no
                // records comingMoney is left as it is.
                if (e == null && avObjects != null && avObjects.size() > 0){
                    double money = 0;
                    for (AVObject obj : avObjects) {
                        money += obj.getDouble("realMoney");
                    }
                    comingMoney.setText(StringUtils.setDoublePrice(money));
                }
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code, so leaving the withdrawal screen without withdrawing
        // also refreshes the figures.
        if (storeId != null)
            loadData();
    }
}
