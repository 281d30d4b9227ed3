/*
 * Shows a grid of image paths passed in as "data", in reverse of the given order, and returns the
 * ones the user selects. "选择" maps the adapter's selected positions to paths and returns them
 * under "list" with result code 200.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.shop.xh.R;
import com.shop.xh.adapter.ChildAdapter;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowImageActivity extends BaseActivity {
    private ChildAdapter adapter;
    private GridView mGridView;
    private List<String> list;
    private TitleRelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_activity);
        titleBar= (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.addTextView("选择", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected positions refer to the reversed list, so getItem returns the path
                // that is shown at each position.
                List<Integer> selectId=adapter.getSelectItems();
                ArrayList<String> strList=new ArrayList<String>();
                for (int id:selectId){
                    strList.add((String) adapter.getItem(id));
                }
                Intent intent=new Intent();
                intent.putExtra("list", strList);
                setResult(200, intent);
                finish();
            }
        });
        mGridView = (GridView) findViewById(R.id.child_grid);
        list=getIntent().getStringArrayListExtra("data");
        // The passed list is reversed in place before the adapter receives it.
        Collections.reverse(list);
        adapter = new ChildAdapter(this, list, mGridView);
        mGridView.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setResult, so the caller receives RESULT_CANCELED and no
        // list.
        super.onBackPressed();
    }

}
