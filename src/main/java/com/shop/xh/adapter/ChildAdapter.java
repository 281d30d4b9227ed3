/*
 * Backs a grid of local image paths in which tapping a cell toggles its checkbox. The checked
 * state lives in a SparseBooleanArray keyed by list position rather than in the recycled views.
 * getItemView restores each cell from that map on every bind, and getSelectItems reads it back as
 * the caller's selection.
 */
package com.shop.xh.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图网格：每格一张本地图片，点击切换勾选
 */
public class ChildAdapter extends TedoBaseAdapter<String> {
    private GridView mGridView;
    /**
     * Maps a position to its checked flag. A position that is unchecked again stays in the map as
     * false, which is why getSelectItems tests valueAt.
     */
    private SparseBooleanArray mSelectMap = new SparseBooleanArray();

    public ChildAdapter(Context context, List<String> list, GridView mGridView) {
        super(context, list);
        this.mGridView = mGridView;
    }

    // 已勾选的位置，从小到大
    public List<Integer> getSelectItems() {
        List<Integer> items = new ArrayList<Integer>();
        // SparseBooleanArray keeps its keys sorted, so walking it by index yields positions in
        // ascending order.
        for (int i = 0; i < mSelectMap.size(); i++) {
            if (mSelectMap.valueAt(i)) {
                items.add(mSelectMap.keyAt(i));
            }
        }
        return items;
    }

    @Override
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflate.inflate(R.layout.item_child_grid, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.child_image);
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.child_checkbox);
        // 格子为正方形，边长取列宽
        if (mGridView.getColumnWidth() > 0) {
            // Applied only once the column width is positive; until then the image keeps the
            // height from its layout.
            image.getLayoutParams().height = mGridView.getColumnWidth();
        }
        // Set from the map on every bind because convertView may still show another position's
        // state.
        check.setChecked(mSelectMap.get(position));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this bind's position and checkbox. Each bind replaces it,
                // so a recycled view toggles only the position it currently shows.
                boolean checked = !mSelectMap.get(position);
                mSelectMap.put(position, checked);
                check.setChecked(checked);
            }
        });
        MainUtils.showFileImage(image, list.get(position), false);
        return convertView;
    }
}
