/*
 * Shows a title bar whose image button closes the screen, above a text block with the app name and
 * the build's version name.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.shop.xh.BuildConfig;
import com.shop.xh.R;
import com.shop.xh.utils.TitleRelativeLayout;

/**
 * 关于: the app's name and version.
 */
public class AboutActivity extends BaseActivity {
    private TitleRelativeLayout titleBar;
    private TextView aboutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        aboutText = (TextView) findViewById(R.id.aboutText);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // VERSION_NAME is fixed when the app is built, so the text changes only with a new build;
        // the 版本 label is inline rather than a string resource.
        aboutText.setText(getString(R.string.app_name) + "\n版本 " + BuildConfig.VERSION_NAME);
    }
}
