/*
 * Logs a seller in with a mobile number and password. It checks the number format, looks up a user
 * with that username, logs in as that user, and then saves this device's installation id on the
 * user before closing. Links open the registration and forgotten-password screens.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.List;

public class LoginActivity extends BaseActivity{

	private TitleRelativeLayout titlelogin;
	private EditText mshopLoginpwd;
	private EditText mshopLoginname; 
	private TextView regist;
	private TextView forgetPwd;
	private String username;
	private String password;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		ini();
		
		titlelogin.setText("登录");
		titlelogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The done button starts the login chain. Each step runs in a background callback and
		// starts the next step only on success.
		titlelogin.addTextView("完成", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				username=mshopLoginname.getText().toString().trim();
				password=mshopLoginpwd.getText().toString().trim();
				AVQuery query=AVUser.getQuery();
				// Numbers that fail the format check are rejected here, with no query sent.
				if(!StringUtils.isMobileNO(username)){
						MainUtils.showToast(getApplication(), "手机号码不正确");
					}else {
						query.whereEqualTo("username", username);
						query.findInBackground(new FindCallback() {
							@Override
							public void done(List list, AVException e) {
								if (e == null) {
									if (list != null && list.size() > 0) {
										
										// Only the first user with a matching username is used;
										// any later matches are ignored.
										final AVUser  u = (AVUser) list.get(0);
										AVUser.logInInBackground(u.getUsername(), password,
												new LogInCallback() {
						
													@Override
													public void done(AVUser user,
															AVException e) {
														if (user != null) {
															// Login is only reported, and the screen closed,
															// after this installation id is saved on the user.
															// If the save fails, the screen stays open with a
															// message.
															user.put("sellerInstallationId", AVInstallation.getCurrentInstallation().getObjectId());
															user.saveInBackground(new SaveCallback() {
																@Override
																public void done(AVException e) {
																	if(e ==null){
																		MainUtils.showToast(getApplication(), "登录成功！");
																		finish();
																	} else {
																		MainUtils.showToast(getApplication(), "登录失败，请重试");
																	}
																	
																}
															});
															
														} else if (e != null && e.getCode() == 210) {
															MainUtils.showToast(getApplication(), "用户名和密码不匹配");
														} else if (e != null) {
															MainUtils.showToast(getApplication(), "登录失败，请重试");
														}
													}
												});
										
									} else {
										MainUtils.showToast(getApplication(), "用户名不存在！");
									}
								} else if (e != null && e.getCode() == 210) {
										MainUtils.showToast(getApplication(), "用户名和密码不匹配");
								} else if (e != null) {
									MainUtils.showToast(getApplication(), "登录失败，请重试");
								}
									
							}
						
						});
					}
				
			}
		});
		
	}
	private void ini() {
		mshopLoginpwd=(EditText) findViewById(R.id.mshopLoginpwd);
		mshopLoginname=(EditText) findViewById(R.id.mshopLoginname);
		titlelogin=(TitleRelativeLayout) findViewById(R.id.titlelogin);
		regist=(TextView) findViewById(R.id.regist);
		forgetPwd=(TextView) findViewById(R.id.forgetPwd);
		// The shared intent field is replaced on each click, so each tap builds a fresh intent for
		// the chosen screen.
		regist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(LoginActivity.this,RegisterActivity01.class);
				startActivity(intent);
			}
		});
		forgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(LoginActivity.this, ForgetActivity.class);
				startActivity(intent);
			}
		});
	}
	

}
