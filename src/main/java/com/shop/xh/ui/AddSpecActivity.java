/*
 * Lets the user build a product's specification list and returns it to the caller. initData fills
 * specList from the intent's "model" extra, turning each saved detail into a checked option. When
 * that list is absent or empty, it reads the bundled "spec" JSON asset under the main category key
 * instead, with options unchecked. Rows launch SetSpecActivity or SelectSpecActivity for a result
 * and record mainPosition and catePosition, so onActivityResult can write each reply into the
 * right entry.
 */
package com.shop.xh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.model.SpecSetModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//添加规格参数
public class AddSpecActivity extends BaseActivity implements View.OnClickListener {
    private Button addSpec;
    private ListView listSpec;
    private SpecAdapter adapter;
    private TitleRelativeLayout titleBar;
    /**
     * The one list shared by the adapter, the dialogs and onActivityResult; edits made anywhere
     * appear after notifyDataSetChanged.
     */
    private ArrayList<SpecSetModel> specList;
    private String mainCate;//主分类
    /**
     * mainPosition is the spec row and catePosition the detail index within it; both are set when
     * a screen is launched and read back in onActivityResult.
     */
    private int mainPosition;
    private int catePosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_spec);
        // initView must come first, because initData needs listSpec to attach the adapter.
        initView();
        // Tapping the title bar itself also finishes the screen, with no result.
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddSpecActivity.this.finish();
            }
        });
        initData();
    }

    private void initData() {
        // The caller must start this screen with extras; the "model" list may be absent or empty,
        // which selects the asset path below.
        specList = (ArrayList<SpecSetModel>) getIntent().getExtras().get("model");
        mainCate = (String) getIntent().getExtras().get("mainCate");
        //spec文件是预设的规格文件；若已传入设置好的规格，则直接使用传入的规格，不再取用文件中的数据。
        try {
            // Reads the whole "spec" asset in chunks of 1024 bytes, then decodes it into one string.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            InputStream inStream = getAssets().open("spec");
            while ((len = inStream.read(buf)) != -1) {
                buffer.write(buf, 0, len);
            }
            inStream.close();
            // buffer.toString() turns the bytes into text using the platform's default charset.
            JSONObject jsonObject = new JSONObject(buffer.toString());
            int count = 0;
            // The asset is used only when no list was passed in; a passed-in list is kept and only
            // extended.
            if (specList == null || specList.size() == 0) {
                try {
                    // mainCate picks the array for the current main category; a missing key throws
                    // JSONException, which is only logged.
                    JSONArray jsonArray = jsonObject.getJSONArray(mainCate);
                    specList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tempObject = jsonArray.getJSONObject(i);
                        SpecSetModel model = new SpecSetModel();
                        // Each element is an object whose first key is the spec name and whose
                        // value lists options split on "/". For {"size":"S/M/L"} the row gets spec
                        // "size" and three unchecked options: S, M and L.
                        String[] split = tempObject.getString(tempObject.names().getString(0)).split("/");
                        model.setSpec(tempObject.names().getString(0));
                        for (int j = 0; j < split.length; j++) {
                            // SelectSpec is an inner class, so it needs an enclosing SpecSetModel
                            // instance.
                            SpecSetModel.SelectSpec select = new SpecSetModel().new SelectSpec();
                            select.setSpecName(split[j]);
                            select.setIsCheck(false);
                            model.addSelectSpec(select);
                        }
                        specList.add(model);
                    }
                } catch (JSONException e) {
                    Log.e("AddSpecActivity", e.getMessage());
                }

            } else {
                // Each DetailSpec already saved on a spec becomes a checked option with the same
                // name and objectId, so the option screen can show it as chosen.
                count = specList.size();
                for (int i = 0; i < count; i++) {
                    SpecSetModel temp = specList.get(i);
                    ArrayList<SpecSetModel.DetailSpec> detailList = temp.getDetailList();
                    for (SpecSetModel.DetailSpec item : detailList) {
                        SpecSetModel.SelectSpec select = new SpecSetModel().new SelectSpec();
                        select.setSpecName(item.getSpecName());
                        select.setIsCheck(true);
                        select.setObjectId(item.getObjectId());
                        temp.addSelectSpec(select);
                    }
                }
            }
            // On this first run adapter is still null, so the list view is bound here; the else
            // branch only refreshes it.
            if (adapter == null) {
                adapter = new SpecAdapter(this, specList);
                listSpec.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Any failure here, such as a missing asset or malformed JSON, is only logged; if it
            // happens before binding, the list view has no adapter.
            Log.e("AddSpecActivity", e.getMessage());
        }
    }

    private void initView() {
        addSpec = (Button) findViewById(R.id.addSpec);
        listSpec = (ListView) findViewById(R.id.listSpec);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        addSpec.setOnClickListener(this);
        // Returns the list, including every edit, under "model" with result code 400.
        titleBar.addTextView("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("model", specList);
                setResult(400, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addSpec:
                // A new dialog is built on each tap. It is 240 dp wide and centred, and its height
                // wraps the content.
                final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);
                View view = LayoutInflater.from(getApplication()).inflate(R.layout.dialog_write_spec, null);
                Button mCommit = (Button) view.findViewById(R.id.mCommit);
                Button mCancle = (Button) view.findViewById(R.id.mCancle);
                final EditText mEditSpec = (EditText) view.findViewById(R.id.mEditSpec);
                TextView titleText = (TextView) view.findViewById(R.id.title);
                mCommit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String spec = mEditSpec.getText().toString().trim();
                        // Empty or all-space input keeps the dialog open and shows a toast.
                        if (TextUtils.isEmpty(spec)) {
                            MainUtils.showToast(getApplication(), "不能为空");
                        } else {
                            dialog.dismiss();
                            // A spec added this way starts with no options or details; the row's
                            // add-detail image fills them in later.
                            SpecSetModel model = new SpecSetModel();
                            model.setSpec(spec);
                            specList.add(model);
                            // Covers the case where initData never bound an adapter.
                            if (adapter == null) {
                                adapter = new SpecAdapter(AddSpecActivity.this, specList);
                                listSpec.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                mCancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.gravity = Gravity.CENTER;
                lp.width = MainUtils.dp2px(getApplication(), 240);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setAttributes(lp);
                dialog.show();


                break;
        }

    }

    /**
     * Builds each row from the list handed to the constructor, using the list and mInflate fields
     * inherited from TedoBaseAdapter.
     */
    private class SpecAdapter extends TedoBaseAdapter<SpecSetModel> {


        public SpecAdapter(Context context, ArrayList<SpecSetModel> list) {
            super(context, list);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call instead of reusing convertView, so detail
            // buttons are never added twice to a recycled row.
            View view = mInflate.inflate(R.layout.item_spec, null);
            LinearLayout linearTop = (LinearLayout) view.findViewById(R.id.linearLayout);
            // A long press asks before deleting; on confirm the spec at this position is removed
            // from the shared list and the list is refreshed.
            linearTop.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(AddSpecActivity.this).setTitle("提示").setMessage("是否要删除该规格？").
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    specList.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    dialog.show();

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            TextView tv = (TextView) view.findViewById(R.id.mTextSpec);
            ImageView image = (ImageView) view.findViewById(R.id.addDetail);
            tv.setText(list.get(position).getSpec());
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearDetail);
            final ArrayList<SpecSetModel.DetailSpec> detailList = list.get(position).getDetailList();
            // Adds one button per saved detail; a spec with no details shows only its name.
            if (detailList != null && detailList.size() > 0) {

                for (int i = 0; i < detailList.size(); i++) {
                    final int initPosition = i;
                    Button mBt = new Button(getApplication());
                    mBt.setTextColor(Color.BLACK);
                    mBt.setText(detailList.get(i).getSpecName());
                    mBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                           Intent intent = new Intent();
                            intent.setClass(AddSpecActivity.this, SetSpecActivity.class);
                            intent.putExtra("data", detailList.get(initPosition));
                            intent.putExtra("price",getIntent().getExtras().getString("price"));
                            // The indices are kept in fields because the reply arrives later in
                            // onActivityResult, which gets only the request code.
                            catePosition = initPosition;
                            mainPosition = position;
                            // Request code 0 marks a single-detail edit, whose reply carries an
                            // objectId.
                            startActivityForResult(intent, 0);
                        }
                    });
                    linearLayout.addView(mBt);
                }
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The whole spec for this row goes to SelectSpecActivity, along with the price
                    // extra from this screen's own caller.
                    intent.putExtra("data", list.get(position));
                    intent.putExtra("price",getIntent().getExtras().getString("price"));
                    mainPosition = position;
                    intent.setClass(AddSpecActivity.this, SelectSpecActivity.class);
                    // Request code 1 marks a whole-spec edit, whose reply carries the updated
                    // SpecSetModel.
                    startActivityForResult(intent, 1);
                }
            });
            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Going back, or any screen that finishes without a result, changes nothing.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 0:
                    // The returned objectId is written into the detail chosen at launch, found
                    // through mainPosition and catePosition.
                    String objectId = data.getExtras().getString("objectId");
                    SpecSetModel.DetailSpec model = specList.get(mainPosition).getDetailList().get(catePosition);
                    model.setObjectId(objectId);
                    break;
                case 1:
                    SpecSetModel specSetModel = (SpecSetModel) data.getExtras().get("data");
                    // Removing and then appending moves the edited spec to the end: with rows A,
                    // B, C and B edited, the list becomes A, C, B'.
                    specList.remove(mainPosition);
                    specList.add(specSetModel);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
