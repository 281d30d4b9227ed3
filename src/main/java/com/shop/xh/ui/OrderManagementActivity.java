/*
 * Shows orders in four tabs, each an OrderFragment told its state through a "state" argument taken
 * from the states array. The tab strip and the ViewPager follow each other: picking a tab moves
 * the pager, and swiping the pager selects the tab, so tab position and page position must stay
 * equal. That holds because fragments are added in the same order as the states. Tapping the title
 * bar closes the screen.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.shop.xh.R;
import com.shop.xh.fragment.OrderFragment;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.AnimTabsView;

import java.util.ArrayList;

public class OrderManagementActivity extends FragmentActivity implements
		View.OnClickListener {

	private TitleRelativeLayout titleBar;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragmentList;
	private AnimTabsView animTabsView;

	/**
	 * Both the tab labels and the fragments' "state" arguments come from this array, so its order
	 * fixes which page each tab shows.
	 */
	private static String[] states = new String[] { "待处理", "处理中", "已完成", "退货中" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_management);
		animTabsView = (AnimTabsView) findViewById(R.id.container);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		for (String state : states) {
			animTabsView.addItem(state);
		}

		animTabsView
				.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {

					@Override
					public void onChange(AnimTabsView animTabsView, int newPos,
							int oldPos) {
						// Moves the pager with animation; the resulting page change selects the
						// tab again through the page listener.
						viewPager.setCurrentItem(newPos, true);

					}
				});

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab strip in step when the user swipes between pages.
				animTabsView.selecteItem(position, true);
			}
		});

		fragmentList = new ArrayList<Fragment>();
		Fragment btFragment = new OrderFragment();
		Bundle bundle = new Bundle();
		bundle.putString("state", states[0]);
		btFragment.setArguments(bundle);
		Fragment sencodFragment = new OrderFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putString("state", states[1]);
		sencodFragment.setArguments(bundle2);
		Fragment thirdFragment = new OrderFragment();
		Bundle bundle3 = new Bundle();
		bundle3.putString("state", states[2]);
		thirdFragment.setArguments(bundle3);
		Fragment fourthFragment = new OrderFragment();
		Bundle bundle4 = new Bundle();
		bundle4.putString("state", states[3]);
		fourthFragment.setArguments(bundle4);

		// The add order must match states, since the pager index is used directly as the tab
		// index.
		fragmentList.add(btFragment);
		fragmentList.add(sencodFragment);
		fragmentList.add(thirdFragment);
		fragmentList.add(fourthFragment);

		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList));

		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		titleBar.setText("订单管理");
		// The listener is set on the whole title bar, so a tap anywhere on it finishes the
		// activity.
		titleBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Serves the prebuilt fragments by position; the count and items come from the list given at
	 * construction.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

	}

	@Override
	public void onClick(View v) {
	}

}
