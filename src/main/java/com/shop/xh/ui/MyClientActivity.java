package com.shop.xh.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class MyClientActivity extends BaseActivity implements OnClickListener {
	private TextView mshopclientgg;
	private TextView mshopclientmessage;
	private TitleRelativeLayout mshopclient;
	private RelativeLayout mShopClient;
	private LinearLayout mShopMessage;
	private LinearLayout mShopClientOne;
	private LinearLayout mShopClientTwo;
	private LinearLayout mShopClientThree;
	private ImageView mBtnzhxx;
	private LinearLayout mLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_client);
		ini();
		mshopclient.setText("客户管理");
		mshopclient.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MyClientActivity.this.finish();
			}
			
		});
		mshopclientmessage.setTextColor(getResources().getColor(R.color.fontcolorbk));
		mShopMessage.setVisibility(View.VISIBLE);
	}
	public void ini(){
		mshopclientgg = (TextView) findViewById(R.id.mshopclientgg);
		mshopclientmessage = (TextView) findViewById(R.id.mshopclientmessage);
		mshopclient = (TitleRelativeLayout) findViewById(R.id.mshopclient);
		mShopClient = (RelativeLayout) findViewById(R.id.mShopClient);
		mShopMessage = (LinearLayout) findViewById(R.id.mShopMessage);
		mShopClientOne = (LinearLayout) findViewById(R.id.mShopClientOne);
		mShopClientTwo = (LinearLayout) findViewById(R.id.mShopClientTwo);
		mShopClientThree = (LinearLayout) findViewById(R.id.mShopClientThree);
		mBtnzhxx = (ImageView) findViewById(R.id.mBtnzhxx);
		mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);
		mshopclientgg.setOnClickListener(this);
		mshopclientmessage.setOnClickListener(this);
		mShopClientOne.setOnClickListener(this);
		mShopClientTwo.setOnClickListener(this);
		mShopClientThree.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.mshopclientmessage){
			SetTextColor();
			mshopclientmessage.setTextColor(getResources().getColor(R.color.fontcolorbk));
			mShopMessage.setVisibility(View.VISIBLE);
			mShopClient.setVisibility(View.GONE);
		}else if(v.getId() == R.id.mshopclientgg){
			SetTextColor();
			mshopclientgg.setTextColor(getResources().getColor(R.color.fontcolorbk));
			mShopMessage.setVisibility(View.GONE);
			mShopClient.setVisibility(View.VISIBLE);
		}else if(v.getId() == R.id.mShopClientOne){
			MainUtils.showToast(MyClientActivity.this, "服务提醒");
		}else if(v.getId() == R.id.mShopClientTwo){
			MainUtils.showToast(MyClientActivity.this, "暂时没有评论消息");
		}else if(v.getId() == R.id.mShopClientThree){
			MainUtils.showToast(MyClientActivity.this, "没有待办事项");
		}
	}

	public void SetTextColor(){
		mshopclientmessage.setTextColor(getResources().getColor(R.color.fontcolor));
		mshopclientgg.setTextColor(getResources().getColor(R.color.fontcolor));
	}
	
}
