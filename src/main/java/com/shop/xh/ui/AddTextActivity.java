/*
 * Asks for a text description and returns it to the caller. Tapping the title bar closes the
 * screen with no result. "完成" refuses empty text with a toast; otherwise it puts the trimmed text
 * under "data", sets result code 200 and finishes.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class AddTextActivity extends BaseActivity{
	
	private TitleRelativeLayout maddtext;
	/**
	 * One Intent is reused for the result, and only the "data" extra is ever put on it.
	 */
	private Intent intent=new Intent();
	private EditText commentContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_text);
		commentContent=(EditText)findViewById(R.id.commentContent);
		maddtext=(TitleRelativeLayout)findViewById(R.id.maddtext);
		maddtext.setText("添加文字描述");
		maddtext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 AddTextActivity.this.finish();
			}
		});
		maddtext.addTextView("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check uses the trimmed text, so input of only spaces is refused too.
				if (commentContent.getText().toString().trim().equals("")) {
					MainUtils.showToast(AddTextActivity.this,"文字不能为空！");
				}else {
					try {
						intent.putExtra("data", commentContent.getText().toString().trim());
						setResult(200, intent);
						AddTextActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	

}
