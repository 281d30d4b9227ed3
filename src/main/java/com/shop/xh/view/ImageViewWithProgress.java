/*
 * Plain ImageView subclass with only the XML-inflation constructor and no added behaviour.
 */
package com.shop.xh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 故事列表（item_image）中的图片
 */
public class ImageViewWithProgress extends ImageView {

	public ImageViewWithProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
