/*
 * Dialog anchored to the bottom of the screen with two text actions and a cancel row. The cancel
 * row dismisses the dialog itself. The two actions do nothing until the caller supplies listeners,
 * and their labels can be replaced through the setters. The window is sized in the constructor, so
 * the sizing applies from the first show.
 */
package com.shop.xh.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.shop.xh.R;
import com.shop.xh.common.CommonMethod;

/**
 * 底部弹出的选图对话框：拍照 / 从相册选择 / 取消
 */
public class PhotoDialog extends Dialog {

	private TextView mTextCamera;
	private TextView mTextPhoto;

	public PhotoDialog(Context context) {
		super(context, R.style.Translucent_NoTitle);
		setContentView(R.layout.dialog_photo);
		mTextCamera = (TextView) findViewById(R.id.mTextCamera);
		mTextPhoto = (TextView) findViewById(R.id.mTextPhoto);
		findViewById(R.id.mTextCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 显示在屏幕底部，宽度占满屏幕
		Window window = getWindow();
		// The attributes are edited in place and take effect only through setAttributes below.
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		lp.width = CommonMethod.getWidth(context);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	public void setCameraListener(View.OnClickListener listener) {
		// A listener set here does not dismiss the dialog; the caller must dismiss it.
		mTextCamera.setOnClickListener(listener);
	}

	public void setPhotoListener(View.OnClickListener listener) {
		mTextPhoto.setOnClickListener(listener);
	}

	public void setCameraText(String text) {
		mTextCamera.setText(text);
	}

	public void setPhotoText(String text) {
		mTextPhoto.setText(text);
	}
}
