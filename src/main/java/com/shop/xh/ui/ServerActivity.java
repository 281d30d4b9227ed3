/*
 * Shows the store-opening agreement under a title bar titled "开店协议"; tapping the title bar closes
 * the screen.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.shop.xh.R;
import com.shop.xh.utils.TitleRelativeLayout;

/**
 * @ClassName: ServerActivity
 * @Description: 开店协议
 */
public class ServerActivity extends BaseActivity {

	private TitleRelativeLayout mShopServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_server);
		mShopServer = (TitleRelativeLayout) findViewById(R.id.mShopServer);
		mShopServer.setText("开店协议");
		mShopServer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
