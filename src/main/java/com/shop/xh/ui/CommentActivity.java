/*
 * Shows a store's shop messages and product messages on two swipeable pages under an animated tab
 * bar. Tabs and pages stay in step both ways: choosing a tab scrolls the pager, and swiping
 * selects the matching tab. Both fragments receive the caller's "storeId" extra as their argument,
 * and their order in fragmentList must match the titles in states.
 */
package com.shop.xh.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.shop.xh.R;
import com.shop.xh.fragment.GoodsCommentFragment;
import com.shop.xh.fragment.ShopCommentFragment;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.AnimTabsView;

import java.util.ArrayList;

public class CommentActivity extends FragmentActivity{

    private ArrayList<Fragment> fragmentList;//碎片的集合

    /**
     * Index 0 is the shop page and index 1 the product page, the same order as fragmentList.
     */
    private static String[] states = {"店铺留言","商品留言"};
    private AnimTabsView animTabsView;
    private ViewPager viewPager;
    private TitleRelativeLayout titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_message);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        animTabsView = (AnimTabsView)findViewById(R.id.container);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        animTabsView = (AnimTabsView)findViewById(R.id.container);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        // Tabs are added in array order, so each tab's position equals its page's position.
        for(String state : states){
            animTabsView.addItem(state);
        }
        animTabsView.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {

            public void onChange(AnimTabsView view, int currentPosition, int oldPosition) {
                // The tab's position is used directly as the page index, with a smooth scroll.
                viewPager.setCurrentItem(currentPosition, true);

            }
        });
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentActivity.this.finish();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab bar in step when the user swipes instead of tapping a tab.
                animTabsView.selecteItem(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        fragmentList = new ArrayList<Fragment>();


            Fragment btFragment = new ShopCommentFragment();//店铺留言
        Bundle bd = new Bundle();
        // Each fragment gets its own Bundle holding the same storeId; the caller must pass extras,
        // since getExtras() is read here without a check.
        bd.putString("storeId",getIntent().getExtras().getString("storeId"));
        btFragment.setArguments(bd);
        Fragment secondFragment = new GoodsCommentFragment();
        Bundle bd2 = new Bundle();
        bd2.putString("storeId",getIntent().getExtras().getString("storeId"));
        secondFragment.setArguments(bd2);
        fragmentList.add(btFragment);
        fragmentList.add(secondFragment);

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragmentList));
        // Page 0, the shop messages, is shown first.
        viewPager.setCurrentItem(0);
    }

    //继承了FragmentPagerAdapter，FragmentPagerAdapter，将每个Fragment都缓存起来
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter{


        //获取了之前传递过来的集合数据
        ArrayList<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Fragment> list) {
            super(fm);
            this.list = list;
        }

        //返回集合的大小
        @Override
        public int getCount() {
            return list.size();
        }

        //根据position获取到相对的碎片
        @Override
        public Fragment getItem(int position) {

            return list.get(position);
        }
    }

}
