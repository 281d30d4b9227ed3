/*
 * First step in choosing specifications. It lists specModel's options with checkboxes, lets the
 * user add named options from a footer, and on "下一步" sends only the checked ones to
 * ListSpecActivity. Ticking a checkbox writes isCheck straight into the list items held by
 * specModel. When ListSpecActivity returns, its result is passed back and this screen closes.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.model.SpecSetModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;

/**
 * 
 * @ClassName: SelectSpecActivity
 * @Description: 选择规格
 */
public class SelectSpecActivity extends BaseActivity {

	private TitleRelativeLayout titleBar;
	// 提交数据
	private SpecSetModel specModel;
	// 传输数据
	private ArrayList<SpecSetModel.SelectSpec> selectSpecList;
	// 列表
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_spec);
		listView = (ListView) findViewById(R.id.listView);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		titleBar.setImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addTextView("下一步", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh list is built on every tap, so earlier taps leave nothing behind.
				selectSpecList = new ArrayList<SpecSetModel.SelectSpec>();
				ArrayList<SpecSetModel.SelectSpec> allSpecList = specModel.getSelectList();
				// A null or empty option list and a list with nothing checked give the same toast.
				if (allSpecList == null || allSpecList.size() == 0) {
					MainUtils.showToast(getApplication(), "您还没有选择");
				} else {
					for (int i = 0; i < allSpecList.size(); i++) {
						if (allSpecList.get(i).getIsCheck()) {
							selectSpecList.add(allSpecList.get(i));
						}
					}
					if (selectSpecList.size() == 0) {
						MainUtils.showToast(getApplication(), "您还没有选择");
					} else {
						// This replaces specModel's list with only the checked entries, so
						// unchecked options are dropped from specModel itself before it is sent
						// on.
						specModel.setSelectList(selectSpecList);
						Intent intent = new Intent();
						intent.putExtra("data", specModel);
						// The price comes unchanged from this screen's own start intent.
						intent.putExtra("price", getIntent().getExtras()
								.getString("price"));
						intent.setClass(SelectSpecActivity.this,
								ListSpecActivity.class);
						// Request code 200 is matched in onActivityResult.
						startActivityForResult(intent, 200);
					}
				}
			}
		});

		// 默认初始化
		specModel = (SpecSetModel) getIntent().getExtras().get("data");
		// 添加底部栏
		View footerView = LayoutInflater.from(getApplication()).inflate(
				R.layout.item_select_footer, null);
		final EditText mEditName = (EditText) footerView
				.findViewById(R.id.mEditName);
		final Button addSpec = (Button) footerView.findViewById(R.id.addSpec);
		addSpec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A throwaway SpecSetModel is needed only to build the inner class instance; the
				// spec joins specModel through addSelectSpec.
				SpecSetModel.SelectSpec spec = new SpecSetModel().new SelectSpec();
				// The trimmed name is not checked, so an empty field still adds an entry with an
				// empty name.
				spec.setSpecName(mEditName.getText().toString().trim());
				spec.setIsCheck(false);
				specModel.addSelectSpec(spec);
				mEditName.setText("");
				// The adapter is rebuilt over specModel's list so that the newly added option
				// appears.
				listView.setAdapter(new TedoBaseAdapter<SpecSetModel.SelectSpec>(
						getApplication(), specModel.getSelectList()) {
					@Override
					public View getItemView(final int position,
							View convertView, ViewGroup parent) {
						View view = mInflate.inflate(R.layout.item_select_spec,
								null);
						TextView textView = (TextView) view
								.findViewById(R.id.textView);
						CheckBox checkOne = (CheckBox) view
								.findViewById(R.id.checkOne);
						textView.setText(list.get(position).getSpecName());
						// Each view is freshly inflated with no listener yet, so setting the
						// checked state here cannot fire a write back into the list.
						if (list.get(position).getIsCheck()) {
							checkOne.setChecked(true);
						} else {
							checkOne.setChecked(false);
						}
						checkOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									// Writes through to the item at this position, which is the
									// same object specModel holds.
									list.get(position).setIsCheck(true);
								} else {
									list.get(position).setIsCheck(false);
								}
							}
						});
						return view;
					}
				});
			}
		});
		// The footer is added before setAdapter, because older Android versions only allow
		// addFooterView before an adapter is set.
		listView.addFooterView(footerView);

		listView.setAdapter(new TedoBaseAdapter<SpecSetModel.SelectSpec>(getApplication(),
				specModel.getSelectList()) {
			@Override
			public View getItemView(final int position, View convertView,
					ViewGroup parent) {
				// convertView is ignored, so every row is inflated again.
				View view = mInflate.inflate(R.layout.item_select_spec, null);
				TextView textView = (TextView) view
						.findViewById(R.id.textView);
				CheckBox checkOne = (CheckBox) view
						.findViewById(R.id.checkOne);
				textView.setText(list.get(position).getSpecName());
				if (list.get(position).getIsCheck()) {
					checkOne.setChecked(true);
				} else {
					checkOne.setChecked(false);
				}
				checkOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							list.get(position).setIsCheck(true);
						} else {
							list.get(position).setIsCheck(false);
						}
					}
				});
				return view;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			// 直接跳出
			setResult(resultCode, data);
			finish();
			break;
		default:
			break;
		}
	}
}
