/*
 * Lets the user withdraw part of a store's balance to a bank card. onCreate reads the store id and
 * available balance from the intent extras and shows the balance. loadData fetches the current
 * user's first bank card into the shared model field, and a card picked in ShowBankActivity
 * replaces it through onActivityResult. After the user confirms, onClick saves an ECGetCash record
 * and then writes the reduced residualCash onto the ECStore. If that second save fails, the record
 * is deleted again in the background.
 */
package com.shop.xh.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.model.BankModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * @ClassName: ResidualCashActivity
 * @Description: 余额提现
 */
public class ResidualCashActivity extends BaseActivity implements
		View.OnClickListener {
	/** 店铺编号 **/
	private String storeId;
	/** 提现金额 **/
	private EditText guarateeCash;
	/** 提现金额 **/
	private TextView realMoney;
	/** 选择的银行卡 **/
	private RelativeLayout selectBank;
	/** 可提现金额 **/
	private TextView allMoney;
	/** 添加银行卡 **/
	private LinearLayout addBank;
	/** 显示银行卡 **/
	private LinearLayout showBank;
	/** 尾号卡号 **/
	private TextView endNum, bankName;
	/** 银行卡的实体类 **/
	private BankModel model;
	/** 总的金额 **/
	private Double money;
	/** 余额提现请添加银行卡 **/
	private RelativeLayout moneyAccount;
	private TitleRelativeLayout titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_residual_cash);
		// 添加银行卡
		showBank = (LinearLayout) findViewById(R.id.showBank);
		addBank = (LinearLayout) findViewById(R.id.addBank);
		// 余额提现请添加栏
		moneyAccount = (RelativeLayout) findViewById(R.id.moneyAccount);
		// 提现金额
		realMoney = (TextView) findViewById(R.id.realMoney);
		// 提现金额
		guarateeCash = (EditText) findViewById(R.id.guarateeCash);
		// 可提现金额
		allMoney = (TextView) findViewById(R.id.allMoney);
		// 选择的银行卡
		selectBank = (RelativeLayout) findViewById(R.id.selectBank);

		/** 尾号卡号 **/
		endNum = (TextView) findViewById(R.id.endNum);
		bankName = (TextView) findViewById(R.id.bankName);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		moneyAccount.setOnClickListener(this);
		selectBank.setOnClickListener(this);
		addBank.setOnClickListener(this);
		// 输入金额时实时更新显示
		guarateeCash.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text leaves the last realMoney text as it was. Text that is not a number,
				// such as ".", fails to parse and is only logged.
				if (!TextUtils.isEmpty(s)) {
					try {
						double money = Double.parseDouble(s.toString());
						realMoney.setText(StringUtils.setDoublePrice(money));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// The extras must exist and carry storeId and money; Bundle.getDouble yields 0.0 if
		// "money" is absent. money is both the upper limit checked in onClick and the base of the
		// new residualCash.
		storeId = getIntent().getExtras().getString("storeId");
		money = getIntent().getExtras().getDouble("money");
		// Concatenation prints the Double in Java's default form, for example 100.0 becomes
		// "100.0".
		allMoney.setText(money + "");
		// 加载数据
		loadData();
	}

	/**
	 * @Title: loadData
	 * @Description: 加载银行卡信息资料
	 */
	private void loadData() {
		// Queries the user class for the logged-in user's own row, so getCurrentUser must not be
		// null. Including bankCards returns the card data together with the user.
		AVQuery<AVUser> query = AVUser.getQuery();
		query.include("bankCards");
		query.whereEqualTo("objectId", AVUser.getCurrentUser()
				.getObjectId());
		query.findInBackground(new FindCallback<AVUser>() {

			@Override
			public void done(List<AVUser> list, AVException e) {
				// 如果存在的话
				if (e == null && list != null && list.size() > 0) {
					final JSONArray array = list.get(0).getJSONArray(
							"bankCards");
					// Parsing runs on a worker thread and assigns the model field there; onClick
					// later reads that field on the UI thread.
					new AsyncTask<Void, Void, BankModel>() {

						@Override
						protected BankModel doInBackground(Void... params) {
							BankModel card = null;
							try {
								model = new BankModel();
								// Only the first card is used, read as a map of strings. A null or
								// empty array throws here, which lands in the catch below and
								// yields no card.
								HashMap<String, String> data = (HashMap<String, String>) array
										.get(0);
								// The decoded number is kept for display, and the stored form is
								// kept as encodeNumber.
								model.setCardNumber(StringUtils.decodeCardNum(data
										.get("cardNumber")));
								model.setBankName(data.get("bankName"));
								model.setEncodeNumber(data.get("cardNumber"));
								model.setSubBank(data.get("subBank"));
								model.setOwnerNamer(data.get("ownerNamer"));
								card = model;
							} catch (Exception e) {
								// 没有银行卡时不留下空的卡
								model = null;
							}
							return card;
						}

						@Override
						protected void onPostExecute(BankModel card) {
							super.onPostExecute(card);
							// A null card means no usable card was found, so the add-card row
							// stays visible.
							if (card != null) {
								addBank.setVisibility(View.GONE);
								showBank.setVisibility(View.VISIBLE);
								bankName.setText(card.getBankName());
								// Shows the last four characters, so the decoded number needs at
								// least four of them. A 16-digit number takes substring(12, 16).
								endNum.setText("尾号"
										+ card.getCardNumber()
												.substring(
														card
																.getCardNumber()
																.length() - 4,
														card
																.getCardNumber()
																.length())
										+ "储蓄卡");
							}
						}
					}.execute();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.moneyAccount:
			// No withdrawal is possible without a card; break leaves the switch.
			if (model == null) {
				MainUtils.showToast(getApplication(), "请填写银行账号");
				break;
			}
			// 只有小数点之类不成数字的输入和 0 都当没填金额
			double cash = 0;
			try {
				// The text is trimmed before parsing, so " 30.5 " gives 30.5; empty text throws
				// and cash stays 0.
				cash = Double.parseDouble(guarateeCash.getText().toString().trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Zero or negative amounts, for example "-3", fall to the "请输入金额" toast.
			if (cash > 0) {
				// Only an amount above the balance is refused; with money 50, a cash value of 50
				// goes on.
				if (cash > money) {
					MainUtils.showToast(getApplication(), "提现超额");
					break;
				}
				// Reuses SettingActivity's exit dialog, relabelling its exit button and its title
				// for this confirmation.
				final Dialog dialog = SettingActivity.exitDialog(this);
				Button btn = (Button) dialog.findViewById(R.id.mdialog_exit);
				btn.setText("确定");
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 关闭弹出框
						dialog.dismiss();
						final AVObject saveModel = new AVObject("ECGetCash");
						// realMoney and money get the same value, parsed again from the field
						// rather than taken from cash.
						saveModel.put("realMoney", StringUtils.formatDouble(Double
								.parseDouble(guarateeCash.getText().toString()
										.trim())));
						saveModel.put("money", StringUtils.formatDouble(Double
								.parseDouble(guarateeCash.getText().toString()
										.trim())));
						saveModel.put("store",
								AVObject.createWithoutData("ECStore", storeId));
						// Stores a JSON copy of the selected card with the request.
						saveModel.put("cardInfo", BankModel.toJSONObject(model));
						saveModel.put("user", AVUser.getCurrentUser());
						saveModel.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (e == null) {
									// createWithoutData refers to the store by id without fetching
									// it, so this save writes only residualCash.
									AVObject model = AVObject.createWithoutData(
											"ECStore", storeId);
									// The new balance is the balance passed in at start minus the
									// amount, for example 100.0 − 30.5 = 69.5.
									model.put(
											"residualCash",
											(money - Double
													.parseDouble(guarateeCash
															.getText()
															.toString()
															.trim())));
									model.saveInBackground(new SaveCallback() {

										@Override
										public void done(AVException e) {
											if (e == null) {
												MainUtils.showToast(getApplication(),
														"提现申请成功");
												// Returns result code 400 to the starting activity
												// and closes this screen.
												setResult(400);
												finish();
											} else {
												// 余额没减下来:撤回这条提现申请,免得重复提现
												new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(Void... params) {
														try {
															// delete() is a blocking call, so it runs in an
															// AsyncTask; a failed delete is only logged.
															saveModel.delete();
														} catch (AVException e1) {
															e1.printStackTrace();
														}
														return null;
													}
												}.execute();
												MainUtils.showToast(getApplication(),
														"提现失败");
											}
										}
									});
								} else {
									// The request was not saved, so the store balance is left
									// untouched.
									MainUtils.showToast(getApplication(), "提现失败");
								}
							}
						});
					}
				});
				TextView text = (TextView) dialog.findViewById(R.id.title);
				text.setText("确定要提现吗？");
				dialog.show();
			} else {
				MainUtils.showToast(getApplication(), "请输入金额!");
			}
			break;
		// Both rows open ShowBankActivity with request code 0, which onActivityResult handles.
		case R.id.addBank:
		case R.id.selectBank:
			Intent intent = new Intent();
			intent.setClass(ResidualCashActivity.this, ShowBankActivity.class);
			startActivityForResult(intent, 0);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Backing out of ShowBankActivity gives null data and keeps the current card.
			if (data != null) {
				// The "data" extra must be a BankModel; it replaces any card that loadData set.
				model = (BankModel) data.getExtras().get("data");
				addBank.setVisibility(View.GONE);
				showBank.setVisibility(View.VISIBLE);
				bankName.setText(model.getBankName());
				endNum.setText("尾号"
						+ model.getCardNumber().substring(
								model.getCardNumber().length() - 4,
								model.getCardNumber().length()) + "储蓄卡");
			}
			break;
		default:
			break;
		}
	}

}
