/*
 * Changes the signed-in user's password using three trimmed fields: old, new and confirmation. The
 * confirm action checks that the two new entries match, then that the new one has at least 6
 * characters, then that a current user exists and is authenticated. Only then does it call
 * updatePasswordInBackground followed by saveInBackground. Each failure shows a toast and leaves
 * the screen open.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class UpdatePwdActivity extends BaseActivity {

	private TitleRelativeLayout titleBar;
	private EditText old_edit, new_edit, commit_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);

		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		old_edit = (EditText) findViewById(R.id.old_edit);
		new_edit = (EditText) findViewById(R.id.new_edit);
		commit_edit = (EditText) findViewById(R.id.commit_edit);

		// A click on the title bar's own area closes the screen without changing anything.
		titleBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addTextView("确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				String old_str = old_edit.getText().toString().trim();
				String new_str = new_edit.getText().toString().trim();
				String commit_str = commit_edit.getText().toString().trim();
				if (new_str.equals(commit_str)) {
					// Length is counted after trim, so "12345 " with a trailing space counts as 5
					// and is rejected.
					if (new_str.length() < 6) {
						MainUtils.showToast(getApplication(), "密码太短");
					} else {
						if (!(AVUser.getCurrentUser() != null && AVUser
								.getCurrentUser().isAuthenticated())) {
							MainUtils.showToast(getApplication(), "修改失败");
						} else {
							AVUser.getCurrentUser().updatePasswordInBackground(
									old_str, new_str, new UpdatePasswordCallback() {

										@Override
										public void done(AVException e) {
											if (e == null) {
												AVUser user = AVUser
														.getCurrentUser();
												// After the password change succeeds, the current
												// user is saved again. A success toast and closing
												// the screen happen only when that save also
												// succeeds; otherwise the save error's message is
												// shown.
												user.saveInBackground(new SaveCallback() {

													@Override
													public void done(
															AVException e) {
														if (e == null) {
															MainUtils
																	.showToast(
																			getApplication(),
																			"修改成功");
															finish();
														} else {
															MainUtils.showToast(getApplication(), e.getLocalizedMessage());
														}

													}
												});

											} else {
												MainUtils.showToast(
														getApplication(),
														"修改失败");
											}
										}

									});
						}
					}

				} else {
					MainUtils.showToast(getApplication(), "两次密码不一样！");
				}
			}
		});
	}
}
