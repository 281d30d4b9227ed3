/*
 * Generic BaseAdapter over a caller-supplied List. The count, item and id all come straight from
 * that list, and getView hands off to the subclass's getItemView, which uses the shared inflater.
 * The list is held by reference, so later changes to it appear after notifyDataSetChanged.
 */
package com.shop.xh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类，子类只需实现 getItemView
 */
public abstract class TedoBaseAdapter<T> extends BaseAdapter {
    protected LayoutInflater mInflate;
    protected List<T> list;

    public TedoBaseAdapter(Context context, List<T> list) {
        this.mInflate = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
