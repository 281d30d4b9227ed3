package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.AVOSUtils;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.List;

/**
 * Launcher and the seller's home. Without a signed-in user it opens LoginActivity; coming back
 * still signed out closes the home. Each entry opens its screen with the user's store objectId
 * as "storeId" (null while the user has no store).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int[] ENTRY_IDS = {R.id.entryBrand, R.id.entryShop, R.id.entryBaby,
            R.id.entryOrder, R.id.entryMarket, R.id.entryIncome, R.id.entryMessage,
            R.id.entryClient, R.id.entrySetting};
    private static final Class<?>[] ENTRY_SCREENS = {BrandActivity.class, MyShopActivity.class,
            MyBabyActivity.class, OrderManagementActivity.class, MymarketActivity.class,
            InComeActivity.class, MessageActivity.class, MyClientActivity.class, SettingActivity.class};
    private TitleRelativeLayout titleBar;
    private String storeId;
    // True while LoginActivity, opened by this screen, has not yet brought a user back.
    private boolean loginOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        for (int id : ENTRY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AVOSUtils.isUser()) {
            if (loginOpened) {
                finish();
            } else {
                loginOpened = true;
                storeId = null;
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
            }
            return;
        }
        loginOpened = false;
        // Looked up on every return, so a store just made in BrandActivity is found.
        AVQuery<AVObject> query = AVOSUtils.getQuery("ECStore");
        query.whereEqualTo("owner", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    storeId = list != null && list.size() > 0 ? list.get(0).getObjectId() : null;
                } else if (e.getCode() == 107) {
                    MainUtils.showToast(getApplication(), "请检查网络");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (v.getId() == ENTRY_IDS[i]) {
                Intent intent = new Intent();
                intent.setClass(this, ENTRY_SCREENS[i]);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
            }
        }
    }
}
