/*
 * Builds an ECMessage query that matches the store pointer, the numeric type and application equal
 * to 1, then runs it in the background. Each result's title and content become one row of a
 * SimpleAdapter. The title bar text comes from the "title" extra. The empty view is registered up
 * front, so it shows until rows exist.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the store's ECMessage objects of one type ("title", "type", "storeId" extras from
 * MessageActivity, which also marks them read).
 */
public class ShowMessageActivity extends BaseActivity {
    private TitleRelativeLayout titleBar;
    private ListView messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_message);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        messageList = (ListView) findViewById(R.id.messageList);
        // Registered before the query, so the empty view shows both while no adapter is set and
        // when no message matches.
        messageList.setEmptyView(findViewById(R.id.messageEmpty));
        titleBar.setText(getIntent().getStringExtra("title"));
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AVQuery<AVObject> query = AVQuery.getQuery("ECMessage");
        // createWithoutData builds a pointer from the id alone, so the store is matched without
        // fetching it.
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", getIntent().getStringExtra("storeId")));
        // A missing "type" extra falls back to 0.
        query.whereEqualTo("type", getIntent().getIntExtra("type", 0));
        query.whereEqualTo("application", 1);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    List<Map<String, String>> data = new ArrayList<>();
                    // A null list is treated like an empty result, which gives an empty adapter
                    // and the empty view.
                    if (list != null) {
                        for (AVObject object : list) {
                            Map<String, String> map = new HashMap<>();
                            // These keys match the from array below, binding title to messageTitle
                            // and content to messageContent.
                            map.put("title", object.getString("title"));
                            map.put("content", object.getString("content"));
                            data.add(map);
                        }
                    }
                    messageList.setAdapter(new SimpleAdapter(ShowMessageActivity.this, data, R.layout.item_message,
                            new String[]{"title", "content"}, new int[]{R.id.messageTitle, R.id.messageContent}));
                } else if (e.getCode() == 107) {
                    // Code 107 gets the check-network toast and any other error gets the retry
                    // toast. Neither path sets an adapter, so the empty view stays.
                    MainUtils.showToast(getApplication(), "请检查网络");
                } else MainUtils.showToast(getApplication(), "请重试……");
            }
        });
    }
}
