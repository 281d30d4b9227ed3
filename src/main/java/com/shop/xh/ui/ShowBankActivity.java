/*
 * Lists the current user's bank cards, which are stored as the bankCards array on the user record,
 * and lets the user pick one or add a new one. A pull-to-refresh, started automatically just after
 * creation, runs updateData. That method queries the user, parses the cards on an AsyncTask and
 * then sets bankModels and a new adapter. "增加" opens AddBankActivity, and its result code 400
 * appends the card, writes the whole list back to the user and refreshes again. Tapping a row
 * returns that card with result code 400 and closes the screen.
 */
package com.shop.xh.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.model.BankModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowBankActivity extends BaseActivity {
    private TitleRelativeLayout titleBar;
    /**
     * Stays null until the first refresh that finds the user finishes parsing. onActivityResult
     * uses this null to hold back a new card.
     */
    private List<BankModel> bankModels;
    private ListView listView;
    private PtrClassicFrameLayout mPtrFrame;
    private BankAdapter adapter;
    /** A card added before the list was loaded; it is added once the list is in. */
    private Intent addData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_bank);
        titleBar= (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addTextView("增加", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(ShowBankActivity.this,AddBankActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        listView= (ListView) findViewById(R.id.rotate_header_grid_view);
        // The empty tip is added to the list's grandparent so it fills that area. setEmptyView
        // then shows it only while the adapter has no rows.
        View view=LayoutInflater.from(getApplication()).inflate(R.layout.empty_all,null);
        TextView emptyTip= (TextView) view.findViewById(R.id.emptyTip);
        emptyTip.setText("暂无银行卡信息");
        view.setVisibility(View.GONE);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup)listView.getParent().getParent()).addView(view, params);
        listView.setEmptyView(view);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // The refresh fires on release rather than during the pull, and the header stays visible
        // until refreshComplete is called.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The first load starts 100 ms after creation, through the same handler a manual pull
        // uses.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
        setupViews(mPtrFrame);
    }

    private void setupViews(PtrClassicFrameLayout mPtrFrame) {

    }

    private void updateData() {
        // The query matches users by the current user's objectId and includes bankCards, so the
        // cards come back with the user. A current user must exist here.
        AVQuery avQuery=AVUser.getQuery();
        avQuery.include("bankCards");
        avQuery.whereEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Each refresh that loads replaces the list once it is complete. onActivityResult
                // appends to whatever list the latest loaded refresh produced.
                final List<BankModel> models=new ArrayList<BankModel>();
                if (e==null){
                    if (list!=null&&list.size()>0){
                        // Only the first matching user is read. A user with no bankCards array
                        // yields an empty list.
                        final JSONArray array=list.get(0).getJSONArray("bankCards");
                        // a user without saved cards has no array yet
                        final int count=array==null?0:array.length();
                        new AsyncTask<Void, Void,Void>(){
                            @Override
                            protected Void doInBackground(Void... params) {
                                for (int i=0;i<count;i++){
                                    try{
                                        BankModel model=new BankModel();
                                        // An array element may come back either as a map or as a
                                        // JSONObject. The HashMap cast is tried first, and any
                                        // exception falls back to JSONObject. An element that fits
                                        // neither form is skipped.
                                        HashMap<String,String> maps= (HashMap<String, String>) array.get(i);
                                        // The raw value is kept as the encoded number for saving
                                        // back, and the decoded value is used for display.
                                        model.setEncodeNumber(maps.get("cardNumber"));
                                        model.setCardNumber(StringUtils.decodeCardNum(maps.get("cardNumber")));
                                        model.setSubBank(maps.get("subBank"));
                                        model.setBankName(maps.get("bankName"));
                                        model.setOwnerNamer(maps.get("ownerNamer"));
                                        models.add(model);
                                    }catch (Exception e3){
                                        BankModel model=new BankModel();
                                        try {
                                            JSONObject json= (JSONObject) array.get(i);
                                            model.setEncodeNumber(json.getString("cardNumber"));
                                            model.setCardNumber(StringUtils.decodeCardNum(json.getString("cardNumber")));
                                            model.setBankName(json.getString("bankName"));
                                            model.setSubBank(json.getString("subBank"));
                                            model.setOwnerNamer(json.getString("ownerNamer"));
                                            models.add(model);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // This runs on the UI thread. A card that arrived before loading
                                // is applied after bankModels is set and before the adapter is
                                // built, so it shows in the list.
                                bankModels=models;
                                if (addData!=null){
                                    // This re-enters the add path with result code 400, which
                                    // saves the list and starts another refresh.
                                    onActivityResult(0, 400, addData);
                                    addData=null;
                                }
                                listView.setAdapter(new BankAdapter(getApplication(), bankModels));
                                mPtrFrame.refreshComplete();
                            }
                        }.execute();
                    }
                }else {
                    mPtrFrame.refreshComplete();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case 400:
                if (bankModels==null){
                    // Not loaded yet: saving now would keep this card alone
                    addData=data;
                    break;
                }
                // The whole list, including the new card, replaces bankCards on the user, so
                // bankModels must already hold every stored card at this point.
                bankModels.add((BankModel) data.getExtras().get("model"));
                AVUser user=AVUser.getCurrentUser();
                user.put("bankCards", BankModel.list2JSONArray(bankModels));
                // The refresh waits for the save, so that it reads the new card back.
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        mPtrFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPtrFrame.autoRefresh();
                            }
                        },100);
                    }
                });
                break;
        }
    }

    /**
     * Builds one row per card, showing the bank name and a masked number. A fresh view is inflated
     * for each call.
     */
    private class BankAdapter extends TedoBaseAdapter<BankModel>{

        public BankAdapter(Context context, List<BankModel> list) {
            super(context, list);
        }

        @Override
        public View getItemView(final int position, View view, ViewGroup viewGroup) {
            View convertView=mInflate.inflate(R.layout.item_bank, null);
            TextView bankName= (TextView) convertView.findViewById(R.id.bankName);
            TextView bankNum= (TextView) convertView.findViewById(R.id.bankNum);
            bankName.setText(list.get(position).getBankName());
            String number=list.get(position).getCardNumber();
            // Numbers longer than 8 digits show the first four digits, stars and the last four:
            // 6222020200001234 shows as 6222****1234. Numbers of 8 digits or fewer are shown
            // whole.
            if (number.length()>8){
                bankNum.setText(number.substring(0,4) + "****" + number.substring(number.length()-4,number.length()));
            }else {
                bankNum.setText(number);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent();
                    // The chosen card goes back to the caller under result code 400, which is the
                    // same code this screen expects from AddBankActivity.
                    intent.putExtra("data", (Serializable) list.get(position));
                    setResult(400,intent);
                    MainUtils.showToast(getApplication(), list.get(position).getBankName());
                    finish();
                }
            });
            return convertView;
        }
    }
}
