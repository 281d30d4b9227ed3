/*
 * First step of sign-up: the user keeps the agreement box ticked, enters an 11-character phone
 * number, and taps "下一步", which counts the users who already have that mobilePhoneNumber. A count
 * of 0 opens RegisterActivity02 with the number as the "phone" extra, and a non-zero count shows a
 * toast. A failed count also opens RegisterActivity02. Tapping the agreement text opens
 * ServerActivity.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class RegisterActivity01 extends BaseActivity implements View.OnClickListener {

	private TextView payServer;// 服务协议
	private CheckBox mRegisteragree;
	private EditText mshopRegisterPhone;
	private String number;
	private TitleRelativeLayout titleregister;
	private int type;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_activity01);
		// ini must run before the listeners below, since they use the views it looks up.
		ini();

		titleregister.setText("注册");
		titleregister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleregister.addTextView("下一步", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mRegisteragree.isChecked()) {
					MainUtils.showToast(getApplication(), "您还未同意协议！");
				} else {
					number = mshopRegisterPhone.getText().toString().trim();
					// Only the length after trim is checked: "138 0000 0000" is 13 characters and
					// is refused, while any 11 characters go on to the query.
					if (number.length() == 11) {
							final String phone = number;
							
							AVQuery<AVUser> query = AVUser.getQuery();
							query.whereEqualTo("mobilePhoneNumber", number);
							query.countInBackground(new CountCallback() {

								@Override
								public void done(int count, AVException e) {
									if (e == null) {
										if (count == 0) {
											Intent intent = new Intent();
											intent.setClass(
													RegisterActivity01.this,
													RegisterActivity02.class);
											// Passes the number that was counted, not whatever the
											// box holds when the count returns.
											intent.putExtra(
													"phone",
													phone);
										
										
											startActivity(intent);

										} else {
											MainUtils.showToast(getApplication(), "该号码已经被注册");
										}
									} else  {
										Intent intent = new Intent();
										intent.setClass(
												RegisterActivity01.this,
												RegisterActivity02.class);
										intent.putExtra(
												"phone",
												phone);
									
									
										startActivity(intent);
									
									}
								}
							});
							
						

					} else {
						MainUtils.showToast(RegisterActivity01.this,
								"请输入正确的手机号！");
					}
				}
			}
		});

	}

	public void ini() {
		payServer = (TextView) findViewById(R.id.payServer);
		mRegisteragree = (CheckBox) findViewById(R.id.mRegisteragree);
		mshopRegisterPhone = (EditText) findViewById(R.id.mshopRegisterPhone);
		titleregister = (TitleRelativeLayout) findViewById(R.id.titleregister);
		// The box starts ticked, so the agreement check passes unless the user clears it.
		mRegisteragree.setChecked(true);
		payServer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	// Only payServer is registered with this listener; any other id falls to default and does
	// nothing.
	switch (v.getId()) {
	case R.id.payServer:// 服务协议
		Intent i = new Intent();
		i.setClass(RegisterActivity01.this, ServerActivity.class);
		startActivity(i);
		break;
	default:
		break;
	}
	}

}
