/*
 * Horizontal LinearLayout whose tabs are equal-weight TextViews added through addItem. The
 * selected tab's text takes one color and the others another. The indicator bar is drawn over the
 * children in dispatchDraw at mIndicator times the tab width, so animating mIndicator between tab
 * indices slides the bar. Tapping an unselected tab selects it with animation, then reports the
 * new and old positions to the listener.
 */
package com.shop.xh.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shop.xh.R;

/**
 * 一行等宽的标签，选中的标签下方显示指示条
 */
public class AnimTabsView extends LinearLayout {

	private int mSelected = 0;
	// 指示条所在位置，以标签序号为单位（动画时为小数）
	private float mIndicator = 0;
	private Paint mPaint = new Paint();
	private IAnimTabsItemViewChangeListener mListener;

	public interface IAnimTabsItemViewChangeListener {
		void onChange(AnimTabsView view, int newPosition, int oldPosition);
	}

	public AnimTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// The bar shares its color with the selected tab's text.
		mPaint.setColor(getResources().getColor(R.color.fontcolorbk));
	}

	public void addItem(String text) {
		// The tab's index is the child count before it is added, captured for its click handler.
		final int position = getChildCount();
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(16);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int old = mSelected;
				// Tapping the current tab does nothing and fires no callback.
				if (position != old) {
					selecteItem(position, true);
					if (mListener != null) {
						mListener.onChange(AnimTabsView.this, position, old);
					}
				}
			}
		});
		// Width 0 with weight 1 splits the row evenly among the tabs.
		addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		// Recolors every tab, so the new tab follows the current selection.
		updateTabs();
	}

	/** 选中标签，不通知监听器 */
	public void selecteItem(int position, boolean animate) {
		mSelected = position;
		updateTabs();
		if (animate) {
			// Starts from the bar's current value, so a tap during an animation slides on from
			// wherever the bar is.
			ValueAnimator animator = ValueAnimator.ofFloat(mIndicator, position);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mIndicator = (Float) animation.getAnimatedValue();
					// invalidate leads to dispatchDraw, which reads mIndicator.
					invalidate();
				}
			});
			animator.start();
		} else {
			mIndicator = position;
			invalidate();
		}
	}

	public void setOnAnimTabsItemViewChangeListener(IAnimTabsItemViewChangeListener listener) {
		mListener = listener;
	}

	private void updateTabs() {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(getResources().getColor(
					i == mSelected ? R.color.fontcolorbk : R.color.fontcolor));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() > 0) {
			// A 600 px row with 3 tabs gives 200 px per tab, so an mIndicator of 1.5 draws the bar
			// from 300 to 500.
			float width = (float) getWidth() / getChildCount();
			// 3 dp converted to pixels.
			float barHeight = 3 * getResources().getDisplayMetrics().density;
			canvas.drawRect(mIndicator * width, getHeight() - barHeight, (mIndicator + 1) * width, getHeight(), mPaint);
		}
	}
}
