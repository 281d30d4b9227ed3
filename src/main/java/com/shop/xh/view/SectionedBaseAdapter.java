/*
 * Flattens a list of sections into one ListView row sequence in which each section gives a header
 * row followed by its item rows, so a section of n items takes n + 1 rows. Subclasses supply the
 * section sizes, the items and the two kinds of view. The final BaseAdapter methods map a flat
 * position back to a section and an index within it by walking the sections from the start, with
 * -1 as the in-section index of a header. getViewTypeCount and getItemViewType let the list
 * recycle header views and item views separately.
 */
package com.shop.xh.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组列表的适配器：每组先是一行组头，后面是该组的各行
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	/**
	 * View type ids must lie in 0 to getViewTypeCount() - 1, which is 0 or 1 here, as BaseAdapter
	 * requires for view recycling.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * Adds one header row per section: for sections of 2 and 3 items the list has 3 + 4 = 7 rows.
	 */
	@Override
	public final int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	/** 列表第position行所在的组 */
	public int getSectionForPosition(int position) {
		// Subtracts each section's size (items plus header) until the position falls inside one.
		// With sections of 2 and 3 items, position 4 minus 3 leaves 1, which is below 4, so the
		// row is in section 1. A position past the last row yields -1.
		for (int i = 0; i < getSectionCount(); i++) {
			int size = getCountForSection(i) + 1;
			if (position < size) {
				return i;
			}
			position -= size;
		}
		return -1;
	}

	/** 列表第position行在组内的序号，组头为-1 */
	public int getPositionInSectionForPosition(int position) {
		for (int i = 0; i < getSectionCount(); i++) {
			int size = getCountForSection(i) + 1;
			// Offset 0 within a section is its header, so subtracting 1 gives -1 for the header
			// and 0-based item indices after it: position 4 above becomes 1 - 1 = 0.
			if (position < size) {
				return position - 1;
			}
			position -= size;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public final Object getItem(int position) {
		return isSectionHeader(position) ? null
				: getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final long getItemId(int position) {
		return isSectionHeader(position) ? -1
				: getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each call walks the sections up to three times, so the cost grows with the number of
		// sections before the row.
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}
}
