/*
 * Lets the user view and edit the specification rows of a goods category, then returns them along
 * with a picture of them. Rows come from the "data" extra or, when that list is null or empty,
 * from the first backend ECGoodsCate record whose cateName matches. Each row is an inflated
 * item_spec_detail view in linearSpec with a type label and an editable content field. Rows are
 * added through a dialog and removed by a confirmed long press. On the done action, drawText
 * renders every row into a PNG and setCurrentData rebuilds models from the rows, and both are put
 * into the result.
 */
package com.shop.xh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.model.SpecModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecDetailActivity extends BaseActivity {
	private TitleRelativeLayout titleBar;
	private LinearLayout linearSpec;
	private Button addSpec;
	private String cateName;
	/**
	 * Specs passed in or loaded from the backend, then refilled by setCurrentData from the rows on
	 * screen before being returned.
	 */
	private ArrayList<SpecModel> models;
	/**
	 * Millisecond timestamp name, without the .png suffix, of the picture drawText saved; null
	 * until a save succeeds, and set back to null when saving throws IOException.
	 */
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apec_detail);

		linearSpec = (LinearLayout) findViewById(R.id.linearSpec);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		addSpec = (Button) findViewById(R.id.addSpec);

		titleBar.addTextView("完成", new OnClickListener() {

			@Override
			public void onClick(View v) {
				// drawText runs before setCurrentData, and both read the same rows in linearSpec,
				// so the picture and the returned models match; the result code is 400 and the
				// picture name is null when nothing was saved.
				drawText();
				setCurrentData();
				Intent intent = new Intent();
				// 将处理后的图片名称用intent传出去
				intent.putExtra("data", fileName == null ? null : fileName + ".png");
				intent.putExtra("specModel", models);
				setResult(400, intent);
				finish();
			}
		});

		addSpec.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Dialog asking for a new spec type. A blank entry after trim only shows a toast
				// and leaves the dialog open; otherwise the dialog closes and a new row with that
				// type and empty content is appended at the end of linearSpec.
				final Dialog dialog = new Dialog(SpecDetailActivity.this,
						R.style.Translucent_NoTitle);
				LayoutInflater inflater = LayoutInflater
						.from(getApplication());
				View view = inflater.inflate(R.layout.dialog_write_spec, null);
				Button mCommit = (Button) view.findViewById(R.id.mCommit);
				Button mCancle = (Button) view.findViewById(R.id.mCancle);
				final EditText mEditSpec = (EditText) view
						.findViewById(R.id.mEditSpec);
				TextView title = (TextView) view
						.findViewById(R.id.title);

				mCommit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String spec = mEditSpec.getText().toString().trim();
						if (TextUtils.isEmpty(spec)) {
							MainUtils.showToast(getApplication(), "不能为空");
						} else {
							dialog.dismiss();
							LayoutInflater inflater = LayoutInflater
									.from(getApplication());
							final View view = inflater.inflate(
									R.layout.item_spec_detail, null);
							LinearLayout longPress = (LinearLayout) view
									.findViewById(R.id.longPress);
							// The new row gets the same long-press delete as loaded rows, so it
							// can be removed before the result is built.
							longPress
									.setOnLongClickListener(new OnLongClickListener() {

										@Override
										public boolean onLongClick(final View v) {
											AlertDialog dialog = new AlertDialog.Builder(
													SpecDetailActivity.this)
													.setTitle("提示")
													.setMessage("是否要删除该规格？")
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																	linearSpec
																			.removeView(view);
																}
															})
													.setNegativeButton(
															"取消",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																}
															}).create();
											dialog.show();
											return false;
										}
									});
							TextView mTextSpec = (TextView) view
									.findViewById(R.id.mTextSpec);
							mTextSpec.setText(spec);
							EditText mEditSpec = (EditText) view
									.findViewById(R.id.mEditSpec);
							mEditSpec.setText("");
							linearSpec.addView(view);
						}
					}
				});
				mCancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setContentView(view);
				Window dialogWindow = dialog.getWindow();
				LayoutParams lp = dialogWindow.getAttributes();
				lp.gravity = Gravity.CENTER;
				lp.width = MainUtils.dp2px(getApplication(), 240); // 宽度
				lp.height = LayoutParams.WRAP_CONTENT; // 高度
				dialogWindow.setAttributes(lp);
				dialog.show();
			}
		});

		// The title image only closes the screen, with no result set.
		titleBar.setImageOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Both extras are read on every start; a null or empty "data" list sends the screen to the
		// backend lookup below instead.
		cateName = getIntent().getExtras().getString("cateName");
		models = (ArrayList<SpecModel>) getIntent().getExtras().get("data");

		if (models != null && models.size() > 0) {
			for (SpecModel model : models) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplication());
				final View view = inflater.inflate(R.layout.item_spec_detail,
						null);
				LinearLayout longPress = (LinearLayout) view
						.findViewById(R.id.longPress);
				// A long press asks for confirmation and then removes this row's view; because
				// drawText and setCurrentData read linearSpec, a removed row is left out of both
				// the picture and the returned models.
				longPress.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(final View v) {
						AlertDialog dialog = new AlertDialog.Builder(
								SpecDetailActivity.this)
								.setTitle("提示")
								.setMessage("是否要删除该规格？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												linearSpec.removeView(view);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create();
						dialog.show();
						return false;
					}
				});
				TextView mTextSpec = (TextView) view
						.findViewById(R.id.mTextSpec);
				mTextSpec.setText(model.getType());
				EditText mEditSpec = (EditText) view
						.findViewById(R.id.mEditSpec);
				mEditSpec.setText(model.getContent());
				linearSpec.addView(view);
			}
		} else {
			// Backend lookup of ECGoodsCate records with this cateName, with the specification
			// field included; only the first match is used.
			final AVQuery<AVObject> query = AVQuery.getQuery("ECGoodsCate");
			query.include("specification");
			query.whereEqualTo("cateName", cateName);
			query.findInBackground(new FindCallback<AVObject>() {

				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e == null) {
						if (list != null && list.size() > 0) {
							// models is replaced only when at least one record came back, and rows
							// are drawn only when its specification array is non-empty.
							models = new ArrayList<SpecModel>();
							AVObject object = list.get(0);
							JSONArray array = object.getJSONArray("specification");
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									// Each element is first read as a map with a "type" string and
									// a "content" list. If that throws anything, for example a
									// wrong class or a missing key, it is reread as a JSONObject
									// with a JSONArray content. If that also fails, the element is
									// skipped, so models can hold fewer entries than the array.
									try {
										SpecModel model = new SpecModel();
										HashMap<String, Object> json = (HashMap<String, Object>) array
												.get(i);
										model.setType(json.get("type")
												.toString());

										ArrayList<String> specList = new ArrayList<String>();
										ArrayList<String> contentArray = (ArrayList<String>) json
												.get("content");
										if (contentArray != null
												&& contentArray.size() > 0) {
											for (int j = 0; j < contentArray
													.size(); j++) {
												specList.add(contentArray
														.get(j));
											}
										}

										model.setContent(list2Str(specList));
										models.add(model);
									} catch (Exception e1) {
										try {
											SpecModel model = new SpecModel();
											JSONObject json = (JSONObject) array
													.get(i);
											model.setType(json.getString("type"));

											ArrayList<String> specList = new ArrayList<String>();
											JSONArray contentArray = (JSONArray) json
													.get("content");
											if (contentArray != null
													&& contentArray.length() > 0) {
												for (int j = 0; j < contentArray
														.length(); j++) {
													specList.add(contentArray
															.getString(j));
												}
											}

											model.setContent(list2Str(specList));
											models.add(model);
										} catch (JSONException | ClassCastException e2) {

											e2.printStackTrace();
										}
									}
								}
								// Rows are built only after every element has been parsed, in
								// array order, with the joined content placed in the editable
								// field.
								for (SpecModel model : models) {
									LayoutInflater inflater = LayoutInflater
											.from(getApplication());
									final View view = inflater.inflate(
											R.layout.item_spec_detail, null);
									LinearLayout longPress = (LinearLayout) view
											.findViewById(R.id.longPress);
									longPress
											.setOnLongClickListener(new OnLongClickListener() {

												@Override
												public boolean onLongClick(
														View v) {
													AlertDialog dialog = new AlertDialog.Builder(
															SpecDetailActivity.this)
															.setTitle("提示")
															.setMessage(
																	"是否要删除该规格？")
															.setPositiveButton(
																	"确定",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			dialog.dismiss();
																			linearSpec
																					.removeView(view);
																		}
																	})
															.setNegativeButton(
																	"取消",
																	new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int which) {
																			dialog.dismiss();
																		}
																	}).create();
													dialog.show();
													return false;
												}
											});
									TextView mTextSpec = (TextView) view
											.findViewById(R.id.mTextSpec);
									mTextSpec.setText(model.getType());
									EditText mEditSpec = (EditText) view
											.findViewById(R.id.mEditSpec);
									mEditSpec.setText(model.getContent());
									linearSpec.addView(view);
								}
							}
						}
					} else {
						// Query errors show only the error's message; no rows are added.
						if (e != null) {
							MainUtils.showToast(getApplication(),
									e.getLocalizedMessage());
						}
					}
				}
			});
		}
	}

	/**
	 * Joins the items with "/" between them and none at the ends: [S, M, L] gives "S/M/L", a
	 * single item comes back unchanged, and an empty list gives an empty string.
	 */
	private String list2Str(List<String> list) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			buffer.append(list.get(i));
			if (i != list.size() - 1) {
				buffer.append("/");
			}
		}
		return buffer.toString();
	}

	/**
	 * Each row becomes the text "type：content" drawn into a half-display-width bitmap by
	 * text2Bitmap, and the bitmaps are laid out two per grid row on a gray canvas.
	 */
	private void drawText() {// 画出规格的文字，并保存成png格式的图片
		// 画出文字
		ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();// 文字bitmap的集合
		for (int i = 0; i < linearSpec.getChildCount(); i++) {
			ViewGroup vp = (ViewGroup) linearSpec.getChildAt(i);
			TextView tv = (TextView) vp.findViewById(R.id.mTextSpec);
			EditText et = (EditText) vp.findViewById(R.id.mEditSpec);
			String s = tv.getText().toString().trim() + "："
					+ et.getText().toString().trim();
			Bitmap b = text2Bitmap(getApplication(), s, 18);
			mBitmaps.add(b);// 将需要添加的文字bitmap放入集合

		}
		// 每一行的高度
		int[] height = new int[(int) Math.ceil(mBitmaps.size() / 2.0)];// 集合的行数（每一行如果有两个文字则取高度的较大值）
		int sumHeight = 0;// 最终bitmap的高度
		// Example: bitmap heights 40, 60 and 50 give grid rows {60, 50} and sumHeight 110, with
		// the third bitmap alone on the second row.
		for (int i = 0; i < mBitmaps.size(); i += 2) {
			int h = 0;// 每一行如果有两个文字则取高度的较大值
			if (i + 1 < mBitmaps.size()) {
				// 这一行有两个文字
				h = mBitmaps.get(i).getHeight() > mBitmaps.get(i + 1)
						.getHeight() ? mBitmaps.get(i).getHeight() : mBitmaps
						.get(i + 1).getHeight();
			} else {
				// 这一行有一个文字
				h = mBitmaps.get(i).getHeight();
			}
			height[(int) Math.ceil(i / 2.0)] = h;// 存储第？行对应每一行文字中的高度较大的
			sumHeight += h;
		}
		// With no rows, sumHeight is 0, which createBitmap rejects, so no picture is drawn and
		// fileName stays null.
		if (sumHeight == 0) {
			return;
		}
		// The right column starts at x equal to a cell's width, which comes from text2Bitmap's
		// half of the display width.
		Bitmap bitmap = Bitmap.createBitmap(
				CommonMethod.getWidth(getApplication()), sumHeight,
				Config.ARGB_4444);// 创建总的bitmap

		Canvas canvas = new Canvas(bitmap);// 新建画布
		canvas.drawColor(Color.GRAY);// 画布颜色
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);// 画笔(画线)

		// Cell i goes to column i % 2 and grid row i / 2, and its top is the sum of the earlier
		// row heights. Each text bitmap is recycled right after it is drawn, so mBitmaps cannot be
		// drawn again afterwards.
		for (int i = 0; i < mBitmaps.size(); i++) {
			Bitmap b = mBitmaps.get(i);
			canvas.drawBitmap(b, (i % 2) * mBitmaps.get(i).getWidth(),
					getHeight(height, i / 2), new Paint());
			mBitmaps.get(i).recycle();

			// A white horizontal line goes at the top of the grid row holding cell i when i is an
			// odd index above 1 or the last index. With five cells, lines fall at the tops of rows
			// 1 and 2 (i = 3 and i = 4); with one cell, at y 0.
			if ((i > 1 && i % 2 == 1) || i == mBitmaps.size() - 1) {// 每两行画线
				canvas.drawLine(0, getHeight(height, i / 2),
						bitmap.getWidth(),
						getHeight(height, i / 2), paint);
			}
		}
		// A vertical line at half the picture's width separates the two columns.
		canvas.drawLine(bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2,
				bitmap.getHeight(), paint);
		try {
			// The name is set before saving and cleared if saveToSDCard throws IOException, so
			// fileName names only a picture whose save did not throw; the picture goes to the
			// "crash" location as PNG.
			fileName = System.currentTimeMillis() + "";
			MainUtils.saveToSDCard("crash", bitmap, fileName,
					CompressFormat.PNG);
		} catch (IOException e) {
			e.printStackTrace();
			fileName = null;
		}

	}

	/**
	 * Returns the sum of the first n row heights, which is the top y of grid row n. For example,
	 * heights {60, 50} give 0 for n = 0 and 60 for n = 1.
	 */
	private int getHeight(int[] height, int n) {
		int totle = 0;
		for (int i = 0; i < n; i++) {
			totle += height[i];
		}
		return totle;
	}

	// 把文字生成bitmap
	public static Bitmap text2Bitmap(Context context, String text,
			int fontSizeInSP) {
		// Wraps text into lines narrower than half the display width and draws them white on gray.
		// Two identical passes measure growing substrings: the first counts lines so arrayCount
		// can be sized, and the second stores each line's length.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int bitmapWidth = display.getWidth() / 2;
		int lineGap = MainUtils.dp2px(context, 3);
		int leftPadding = MainUtils.dp2px(context, 3);
		int fontSize = MainUtils.sp2px(context, fontSizeInSP);

		int i = 0;
		int k = 0;
		int lineNumber = 0;
		int textStringLength = text.length();

		// 设置画笔参数 创建画笔
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();

		// 文字基线的垂直偏移
		float initialFontMetricsDescent = ((fm.bottom - fm.top) / 2) - fm.bottom;
		// k is the start of the current line and i its candidate length. With 10 px characters, a
		// 35 px width and 5 characters, lengths up to 3 fit, length 4 does not, so line one has 3
		// characters and line two has 2. Empty text still counts one line of length 0.
		while (k + i < textStringLength + 1) {
			if (paint.measureText(text.substring(k, k + i)) < bitmapWidth) {

				if (k + i == textStringLength)
					lineNumber++;

				i++;
			} else {
				// The substring of length i is too wide, so the line keeps i - 1 characters and
				// the next line starts right after them.
				k = k + i - 1;
				lineNumber++;
				i = 0;
			}
		}
		i = 0;
		k = 0;
		int position = 0;
		int[] arrayCount = new int[lineNumber];
		while (k + i < textStringLength + 1) {
			if (paint.measureText(text.substring(k, k + i)) < bitmapWidth) {
				if (k + i == textStringLength) {
					// 追加最后一行String的长度
					arrayCount[position] = i;
				}
				i++;
			} else {
				k = k + i - 1;
				// 计算换行的String长度
				arrayCount[position] = i - 1;
				i = 0;
				position++;
			}
		}

		// Height is one lineGap above plus fontSize + lineGap per line. For example, 2 lines with
		// fontSize 18 and lineGap 3 give 3 + 21 * 2 = 45 px.
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, lineGap
				+ (fontSize + lineGap) * lineNumber, Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

		// 画布背景颜色
		canvas.drawColor(Color.GRAY);

		for (int j = 0; j < arrayCount.length; j++) {
			// Line j is cut from text starting at MainUtils.sum(arrayCount, j) and is
			// arrayCount[j] characters long. Its baseline moves down one lineGap + fontSize per
			// line and is raised by the font-metrics offset computed above.
			int start = MainUtils.sum(arrayCount, j);
			int end = MainUtils.sum(arrayCount, j) + arrayCount[j];
			canvas.drawText(text.substring(start, end), leftPadding,
					(j + 1) * (lineGap + fontSize) + lineGap
							- (int) initialFontMetricsDescent, paint);

		}
		return bitmap;
	}

	/**
	 * Refills models with one SpecModel per row now in linearSpec, in display order, using the
	 * trimmed type label and the trimmed, possibly edited content. A null models is first replaced
	 * by an empty list, so with no rows the result is empty, not null.
	 */
	public void setCurrentData() {
		if (models == null) {
			models = new ArrayList<SpecModel>();
		}
		models.clear();
		for (int i = 0; i < linearSpec.getChildCount(); i++) {
			ViewGroup vp = (ViewGroup) linearSpec.getChildAt(i);
			TextView tv = (TextView) vp.findViewById(R.id.mTextSpec);
			EditText et = (EditText) vp.findViewById(R.id.mEditSpec);
			SpecModel model = new SpecModel();
			model.setType(tv.getText().toString().trim());
			model.setContent(et.getText().toString().trim());
			models.add(model);
		}
	}

}
