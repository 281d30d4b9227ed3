/*
 * After the rows draw, dispatchDraw asks the SectionedBaseAdapter for the section of the first
 * visible position. It then draws that section's header on top, reusing one header view while the
 * section stays the same. setAdapter clears the cached header.
 */
package com.shop.xh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 配合SectionedBaseAdapter使用的ListView：滚动时最上面那一组的组头固定在顶部，
 * 下一组的组头到来时把它推上去
 */
public class PinnedHeaderListView extends ListView {

	private View mHeader;
	private int mHeaderSection = -1;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!(getAdapter() instanceof SectionedBaseAdapter) || getChildCount() == 0) {
			return;
		}
		SectionedBaseAdapter adapter = (SectionedBaseAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		int section = adapter.getSectionForPosition(first);
		if (section < 0) {
			return;
		}
		// Passing the old header as the convert view lets the adapter reuse it.
		if (mHeader == null || section != mHeaderSection) {
			mHeader = adapter.getSectionHeaderView(section, mHeader, this);
			mHeaderSection = section;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeader.layout(0, 0, width, mHeader.getMeasuredHeight());
		// 下一组的组头碰到固定组头时，把固定组头往上推
		int top = getPaddingTop();
		for (int i = 1; i < getChildCount(); i++) {
			if (adapter.isSectionHeader(first + i)) {
				// With a 40 px header and the next section's header row at top 25, top becomes
				// −15, pushing the pinned header up by 15.
				top = Math.min(top, getChildAt(i).getTop() - mHeader.getMeasuredHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		mHeader.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mHeader = null;
		mHeaderSection = -1;
		super.setAdapter(adapter);
	}
}
