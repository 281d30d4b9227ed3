/*
 * A title bar with a back icon on the left and a horizontally centred white title. The title text
 * and size come from XML attributes read in the single two-argument constructor. Callers may then
 * add a right-aligned icon or text action. The text action is kept in showView so its text and
 * visibility can change later. All paddings are 10 dp converted to pixels for the screen's
 * density.
 */
package com.shop.xh.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shop.xh.R;

public class TitleRelativeLayout extends RelativeLayout {

	private String mTitle = "开店助手";
	private int textSize = 20;
	private int mPadding = 10;
	/**
	 * Field initializers run after super(context, attrs) returns, so getContext() already holds
	 * the context when these views are built.
	 */
	private TextView textView = new TextView(getContext());
	private ImageView backImage = new ImageView(getContext());
	private TextView showView;

	public TitleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView.setGravity(Gravity.CENTER);
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TitleRelativeLayout);
		if (array.hasValue(R.styleable.TitleRelativeLayout_text)) {
			// Without a text attribute the title stays at the field's initial value.
			mTitle = array.getString(R.styleable.TitleRelativeLayout_text);
		}
		// A missing textSize attribute yields 22, so the field's initial 20 is always replaced.
		textSize = array.getInt(R.styleable.TitleRelativeLayout_textSize, 22);
		// recycle returns the TypedArray to its pool, so every attribute read must come before it.
		array.recycle();
		textView.setText(mTitle);
		textView.setTextColor(Color.WHITE);
		// setTextSize(float) reads the value as sp, so a textSize of 22 means 22 sp.
		textView.setTextSize(textSize);
		backImage.setImageResource(R.drawable.index_back);
		backImage.setPadding(dp2px(mPadding), dp2px(mPadding), dp2px(mPadding), dp2px(mPadding));
		LayoutParams backParams = new LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		// No position rule is added, so the back icon sits at the left edge and fills the bar's
		// height.
		this.addView(backImage, backParams);
		LayoutParams params = new LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(textView, params);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public String getText() {
		// Returns the trimmed text, so leading or trailing spaces set through setText are not
		// returned.
		return textView.getText().toString().trim();
	}

	public void setImageOnClickListener(OnClickListener listener) {
		// A null listener is ignored, so an existing back listener cannot be cleared this way.
		if (listener != null) {
			backImage.setOnClickListener(listener);
		}
	}
	
	private int dp2px(int dp) {
		// Example: 10 dp at density 2.0 gives 20 px. The int cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
	
    public void addImageView(int resId, OnClickListener listener){
    	ImageView imageView = new ImageView(getContext());
    	LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	// This view is right-aligned like the one from addTextView, so adding both stacks them at
    	// the right edge.
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	imageView.setPadding(dp2px(mPadding), dp2px(mPadding), dp2px(mPadding), dp2px(mPadding));
    	imageView.setImageResource(resId);
    	imageView.setOnClickListener(listener);
    	this.addView(imageView, params);
    }
    
    public void addTextView(String text, OnClickListener listener){
    	// Each call creates a new view and replaces showView. Later setters reach only the newest
    	// view, while earlier ones stay in the layout.
    	showView = new TextView(getContext());
    	LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	showView.setText(text);
    	showView.setGravity(Gravity.CENTER_VERTICAL);
    	showView.setTextColor(Color.WHITE);
    	showView.setTextSize(17);
    	showView.setPadding(dp2px(mPadding), dp2px(mPadding), dp2px(mPadding), dp2px(mPadding));
    	showView.setOnClickListener(listener);
    	this.addView(showView, params);
    }
    
    public void setShowViewText(String text){
    	if(showView != null){
    		showView.setText(text);
    	}
    }
    
    public String getShowViewText(){
    	if(showView != null){
    		return showView.getText().toString().trim();
    	}
    	// Returns null until addTextView has been called.
    	return null;
    }
    
    public void setVisibilityGone(){
    	// showView is set only by addTextView, so both visibility toggles must come after it.
    	showView.setVisibility(View.GONE);
    }
    
    public void setVisibility(){
    	showView.setVisibility(View.VISIBLE);
    }
}
