/*
 * Collects the owner name, card number, bank and branch for a new bank card and returns them to
 * the calling screen as a BankModel. The confirm button in the title bar checks the fields in a
 * fixed order (name, card number, bank, branch) and stops at the first empty one with a toast, so
 * one tap shows at most one message. Only when all four are filled is the model put in the result
 * intent under "model" with result code 400 and the screen closed. The back image closes it with
 * no result.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.shop.xh.R;
import com.shop.xh.model.BankModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

public class AddBankActivity extends BaseActivity{

    private TitleRelativeLayout titleBar;
    private EditText cardBank;//开户行
    private EditText cardNum;//银行卡号
    private EditText cardName;//开户人
    private EditText subBank;//支行
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank);
        initView();
        initDatas();
    }

    private void initView(){
        cardBank = (EditText) findViewById(R.id.cardBank);
        cardNum = (EditText) findViewById(R.id.cardNum);
        cardName = (EditText) findViewById(R.id.cardName);
        subBank = (EditText) findViewById(R.id.subBank);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddBankActivity.this.finish();
            }
        });
    }

    private void initDatas(){
        titleBar.addTextView("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           // A new model is built on each tap, so a half-filled model from a refused tap is simply
           // dropped.
           BankModel model = new BankModel();
                // Each value is trimmed before the check, so a field holding only spaces counts as
                // empty.
                if (TextUtils.isEmpty(cardName.getText().toString().trim())){
                    MainUtils.showToast(getApplication(),"姓名不能为空");
                }else {
                    model.setOwnerNamer(cardName.getText().toString().trim());
                    if (TextUtils.isEmpty(cardNum.getText().toString().trim())){
                        MainUtils.showToast(getApplication(),"银行卡不能为空");
                    }else {
                        model.setCardNumber(cardNum.getText().toString().trim());
                        // The model keeps both the plain trimmed number and what
                        // StringUtils.encodeCardNum returns for it.
                        model.setEncodeNumber(StringUtils.encodeCardNum(cardNum.getText().toString().trim()));
                        if (TextUtils.isEmpty(cardBank.getText().toString().trim())){
                            MainUtils.showToast(getApplication(),"银行不能为空");
                        }else {
                            model.setBankName(cardBank.getText().toString().trim());
                            if (TextUtils.isEmpty(subBank.getText().toString().trim())){
                                MainUtils.showToast(getApplication(),"支行不能为空");
                            }else {
                                model.setSubBank(subBank.getText().toString().trim());
                                Intent intent = new Intent();
                                // putExtra takes the model as an extra, so BankModel must be
                                // Parcelable or Serializable for this to compile.
                                intent.putExtra("model",model);
                                // Result code 400 is returned rather than RESULT_OK, together with
                                // the filled model.
                                AddBankActivity.this.setResult(400,intent);
                                AddBankActivity.this.finish();
                            }
                        }
                    }
                }
            }
        });
    }

}
