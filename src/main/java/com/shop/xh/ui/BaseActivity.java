package com.shop.xh.ui;

import android.app.Activity;
import android.os.Bundle;

import com.shop.xh.exception.ExitAppUtils;

/**
 * Base of the app's screens: each one registers with ExitAppUtils while it lives, so
 * ExitAppUtils.getInstance().finish() can close them all.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitAppUtils.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitAppUtils.getInstance().delActivity(this);
    }
}
