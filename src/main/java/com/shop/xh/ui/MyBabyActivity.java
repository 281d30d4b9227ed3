/*
 * Shows a store's goods in two swipeable pages, one per entry of states, and runs bulk actions on
 * the goods selected in the current page. onCreate builds one GoodsFragment per state with the
 * store id from the intent. It links the AnimTabsView and the ViewPager so each follows the other,
 * then calls showButtom for page 0. Each page change calls showButtom again, which relabels the
 * bottom buttons and replaces their listeners. The actions read currFragment.getSelected(), save
 * status changes or delete the AVObjects off the UI thread, and call flashData on success; the
 * flash-sale dialog fills its date fields through timePicker and updateDays.
 */
package com.shop.xh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.exception.ExitAppUtils;
import com.shop.xh.fragment.GoodsFragment;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.AnimTabsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Per-page UI state (itemPosition, isShow, currFragment) lives in fields shared by the listeners
 * set up in onCreate and showButtom, so those listeners read it when they fire, not when they are
 * created.
 */
public class MyBabyActivity extends FragmentActivity {

    private AnimTabsView animTabsView;

    /**
     * The tab listener and the page listener both go through the pager, and its adapter's getItem
     * is how the handlers reach the fragment of a page.
     */
    private ViewPager viewPager;

    /**
     * Holds the two GoodsFragment instances in page order; the adapter keeps a reference to this
     * same list.
     */
    private ArrayList<Fragment> fragmentList;

    /**
     * Tab labels in page order. Each label is also passed to its GoodsFragment as the "state"
     * argument, so tab 0, page 0 and states[0] line up, and likewise for index 1.
     */
    private static String states[] = {"已上架", "已下架"};

    /**
     * Read from the intent extras in onCreate and handed unchanged to both fragments.
     */
    private String storeId;

    /**
     * Index of the selected page. It starts at 0 to match setCurrentItem(0) and changes only in
     * onPageSelected; the manage toggle uses it to choose which fragment shows or hides its
     * checkboxes.
     */
    private int itemPosition = 0;

    private TitleRelativeLayout titleBar;

    /**
     * Bottom action bar, visible only while manage mode is on.
     */
    private RelativeLayout bottomManager;

    /**
     * True while manage mode is on. onPageSelected passes it to the newly selected fragment, so
     * checkbox visibility follows the user from page to page.
     */
    private boolean isShow = false;

    /**
     * Fragment the bottom bar acts on. It stays null until the first onPageSelected, which is why
     * most handlers fall back to getItem(0) when it is null.
     */
    private GoodsFragment currFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects feature requests after content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_baby);
        // Registered here and removed in onDestroy, so the two ExitAppUtils calls stay paired over
        // the activity's life.
        ExitAppUtils.getInstance().addActivity(this);

        // These views are looked up before the listeners and before showButtom(0) at the end of
        // onCreate, which uses all three.
        left = (Button) findViewById(R.id.left);
        right = (Button) findViewById(R.id.right);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        bottomManager = (RelativeLayout) findViewById(R.id.bottomManager);
        // The title bar's image acts as back and just closes the activity.
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Title action that toggles manage mode: the first tap shows the bottom bar, shows the
        // current page's checkboxes and relabels itself to the cancel text; the next tap reverses
        // all three and resets isShow.
        titleBar.addTextView("管理", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isShow) {
                    titleBar.setShowViewText("取消");
                    bottomManager.setVisibility(View.VISIBLE);
                    isShow = true;
                    if (viewPager != null) {
                        // getItem returns the stored instance from fragmentList rather than a new
                        // fragment, so showCheckBox reaches the fragment the pager is showing.
                        GoodsFragment fragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(itemPosition);
                        fragment.showCheckBox(true);
                    }
                } else {
                    isShow = false;
                    titleBar.setShowViewText("管理");
                    bottomManager.setVisibility(View.GONE);
                    GoodsFragment fragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                            .getAdapter()).getItem(itemPosition);
                    fragment.showCheckBox(false);
                }
            }
        });
        animTabsView = (AnimTabsView) findViewById(R.id.container);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // getExtras() is null for an intent without extras, so the launching intent has to carry
        // extras holding storeId.
        storeId = getIntent().getExtras().getString("storeId");
        // One tab per state, added in order so a tab index equals the page index.
        for (String str : states) {
            animTabsView.addItem(str);
        }
        // A tab tap scrolls the pager; the resulting onPageSelected then calls selecteItem back on
        // the tabs.
        animTabsView.setOnAnimTabsItemViewChangeListener(new AnimTabsView.IAnimTabsItemViewChangeListener() {

            @Override
            public void onChange(AnimTabsView animTabs, int currenttTab, int lastTab) {
                viewPager.setCurrentItem(currenttTab, true);
            }

        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tabs in step when the user swipes instead of tapping a tab.
                animTabsView.selecteItem(i, true);
                itemPosition = i;
                // showButtom runs before currFragment is reassigned; its listeners read
                // currFragment only when they fire, so they end up using the new page's fragment.
                showButtom(i);
                currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                        .getAdapter()).getItem(itemPosition);
                currFragment.showCheckBox(isShow);
                // currFragment must be set before this: setChecked fires the listener installed by
                // showButtom when the checked state changes, and that listener calls checkAll on
                // currFragment. Example: page 0 fully checked, page 1 not; swiping to page 1 turns
                // the box off and calls checkAll(false) on page 1's fragment.
                if (currFragment.isCheckAll()) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        fragmentList = new ArrayList<Fragment>();
        // Each fragment gets its state label and the store id as arguments before it is handed to
        // the adapter.
        Fragment btFragment = new GoodsFragment();
        Bundle b = new Bundle();
        b.putString("state", states[0]);
        b.putString("storeId", storeId);
        btFragment.setArguments(b);

        Fragment secondFragment = new GoodsFragment();
        Bundle c = new Bundle();
        c.putString("state", states[1]);
        c.putString("storeId", storeId);
        secondFragment.setArguments(c);

        // Add order decides page order: the first state becomes page 0, the second page 1.
        fragmentList.add(btFragment);
        fragmentList.add(secondFragment);

        // The adapter is given the same list object, so getItem(i) returns exactly these
        // instances.
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.setCurrentItem(0);

        // Sets up the bar for page 0 directly; currFragment stays null until a page change, so the
        // page 0 handlers fall back to getItem(0).
        showButtom(0);


    }

    /**
     * Left and right action buttons; showButtom relabels them and swaps their click listeners for
     * each page.
     */
    private Button left, right;

    /**
     * Select-all box. Each showButtom call replaces its listener, and onPageSelected syncs its
     * checked state with the new fragment's isCheckAll().
     */
    public CheckBox checkBox;

    /**
     * Configures the bottom bar for a page index. The pager has two fragments, so onPageSelected
     * passes only 0 or 1; 200 selects a review-cancel mode reached only by a direct call. Every
     * setOnClickListener or setOnCheckedChangeListener call replaces the earlier listener, so the
     * latest call decides what the buttons do.
     */
    public void showButtom(int itemPosition) {
        if (itemPosition == 200) {
            // Review-cancel mode: left is hidden, and the right button rolls back the selected
            // goods.
            left.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);

            right.setText("取消审核");

            // Resolved before the listeners are installed, so both of them can use currFragment
            // without a null check.
            if (currFragment == null) {
                currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                        .getAdapter()).getItem(0);
            }

            checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,
                                                     boolean isCheck) {
                            currFragment.checkAll(isCheck);
                        }
                    });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ArrayList<AVObject> objects = currFragment
                            .getSelected();

                    // A null list and an empty list are treated alike: a toast and no dialog.
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(MyBabyActivity.this)
                                .setTitle("提示").setMessage("确定要取消审核")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        dialogInterface.dismiss();
                                        // delete and save are blocking calls that throw
                                        // AVException, so they run in doInBackground. The catch
                                        // sits outside the loop, so the first failure stops it and
                                        // objects handled before it stay changed.
                                        new AsyncTask<Void, Void, Exception>() {
                                            @Override
                                            protected Exception doInBackground(
                                                    Void... voids) {
                                                try {
                                                    for (AVObject object : objects) {
                                                        // Per item: status 0 deletes the object, status 3
                                                        // (the value the flash-sale submit writes) is saved
                                                        // back as 1, and any other status is left untouched
                                                        // and not saved.
                                                        int status = object.getInt("status");
                                                        if (status == 0) {
                                                            object.delete();
                                                        } else if (status == 3) {
                                                            object.put("status", 1);
                                                            object.save();
                                                        }
                                                    }
                                                } catch (AVException e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    Exception result) {
                                                super.onPostExecute(result);
                                                // onPostExecute runs on the UI thread, so the list
                                                // refresh and the failure toast happen there.
                                                if (result == null) {
                                                    currFragment.flashData();
                                                } else {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "操作失败");
                                                }
                                            }
                                        }.execute();

                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                }

            });
        } else if (itemPosition == 0) { //正在上架
            // Listed page: left applies for a flash sale on one item, right takes the selected
            // goods off sale.
            left.setVisibility(View.VISIBLE);

            checkBox.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            right.setText("宝贝下架");
            checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton,
                                                     boolean isCheck) {
                            // Fallback for a select-all tap before any page change has set
                            // currFragment.
                            if (currFragment == null) {
                                currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                        .getAdapter()).getItem(0);
                            }
                            currFragment.checkAll(isCheck);
                        }
                    });
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currFragment == null) {
                        currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(0);
                    }
                    final ArrayList<AVObject> objects = currFragment
                            .getSelected();
                    // Same empty-selection rule as the other actions: toast, no dialog.
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(MyBabyActivity.this)
                                .setTitle("提示").setMessage("确定要将宝贝下架吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        dialogInterface.dismiss();
                                        // 批量下架
                                        new AsyncTask<Void, Void, Exception>() {
                                            @Override
                                            protected Exception doInBackground(
                                                    Void... voids) {
                                                // Writes status 2 on each selected object and saves
                                                // them one at a time; a failure stops the loop,
                                                // leaving earlier objects saved.
                                                try {
                                                    for (AVObject object : objects) {
                                                        object.put("status", 2);
                                                        object.save();
                                                    }
                                                } catch (AVException e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    Exception result) {
                                                super.onPostExecute(result);
                                                // On success the fragment reloads, so the moved
                                                // goods drop out of this page's list.
                                                if (result == null) {
                                                    currFragment.flashData();
                                                } else {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "操作失败");
                                                }
                                            }
                                        }.execute();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                }
            });

            // The flash-sale request needs exactly one selected item; with more than one it only
            // shows a toast.
            left.setText("申请闪购");
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currFragment == null) {
                        currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(0);
                    }

                    final ArrayList<AVObject> objects = currFragment
                            .getSelected();
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else if (objects.size() > 1) {
                        MainUtils.showToast(getApplication(), "一次只能选择一件商品");
                    } else {
                        // Custom dialog built from dialog_flash; its views are looked up through
                        // the dialog after setContentView.
                        final Dialog dialog = new Dialog(
                                MyBabyActivity.this, R.style.Translucent_NoTitle);
                        View dialogView = LayoutInflater.from(MyBabyActivity.this)
                                .inflate(R.layout.dialog_flash, null);
                        dialog.setContentView(dialogView);

                        WindowManager.LayoutParams params = dialog.getWindow()
                                .getAttributes();
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        // Width is 240 dp converted to pixels by dp2px; height wraps the content.
                        params.width = MainUtils.dp2px(getApplication(), 240);
                        ImageView showGoods = (ImageView) dialog
                                .findViewById(R.id.showGoods);
                        // The banner loads only when goodsBanner is set, asking for a 400 by 400
                        // thumbnail.
                        if (objects.get(0).getAVFile("goodsBanner") != null) {
                            MainUtils.showImage(showGoods,
                                    objects.get(0).getAVFile("goodsBanner")
                                            .getThumbnailUrl(true, 400, 400),
                                    true);
                        }
                        final TextView saveNum = (TextView) dialog.findViewById(R.id.saveNum);

                        final TextView sellPrice = (TextView) dialog
                                .findViewById(R.id.sellPrice);
                        final TextView goodsName = (TextView) dialog
                                .findViewById(R.id.goodsName);

                        final EditText flashPrice = (EditText) dialog
                                .findViewById(R.id.flashPrice);


                        // Fills name, stock and sell price from the single selected object; the
                        // sell price is also the bound the submit handler checks the flash price
                        // against.
                        goodsName.setText(objects.get(0).getString("name"));
                        saveNum.setText("库存"
                                + objects.get(0).getInt("goodsNum"));
                        sellPrice
                                .setText("￥" + objects.get(0).getDouble("sellPrice"));


                        final EditText startTime = (EditText) dialog.findViewById(R.id.startTime);

                        final EditText endTime = (EditText) dialog.findViewById(R.id.endTime);

                        // TYPE_NULL keeps the soft keyboard from opening, so these fields change
                        // only through the wheel picker opened by their touch listeners.
                        startTime.setInputType(InputType.TYPE_NULL);
                        endTime.setInputType(InputType.TYPE_NULL);

                        dialog.findViewById(R.id.comimit).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Both dates must be set before the price or the dates are
                                        // checked.
                                        if (TextUtils.isEmpty(startTime.getText()
                                                .toString())
                                                || TextUtils.isEmpty(endTime
                                                .getText().toString())) {
                                            MainUtils.showToast(getApplication(),
                                                    "请设置时间");
                                        } else {

                                            // The picker writes year-month-day text, so parsing
                                            // uses the matching pattern; the parsed dates are
                                            // later stored as flashStartTime and flashEndTime.
                                            SimpleDateFormat sdf = new SimpleDateFormat(
                                                    "yyyy-MM-dd");
                                            Date start = null;
                                            Date end = null;
                                            try {
                                                start = sdf.parse(startTime
                                                        .getText().toString());
                                                end = sdf.parse(endTime.getText()
                                                        .toString());
                                                // Checks run in order: price, then date order, then
                                                // span, each returning early with its own toast.
                                                // Only a price strictly above sellPrice is rejected;
                                                // an empty or non-numeric price throws
                                                // NumberFormatException and reaches the catch below.
                                                if (Double
                                                        .parseDouble(flashPrice
                                                                .getText()
                                                                .toString().trim()) > objects
                                                        .get(0).getDouble(
                                                                "sellPrice")) {
                                                    MainUtils.showToast(getApplication(), "闪购价格必须小于商品价格");
                                                    return;
                                                }
                                                // Equal dates pass, since after() is false when
                                                // start and end are the same day.
                                                if (start.after(end)) {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "结束时间必须大于开始时间");
                                                    return;
                                                }
                                                // 259200000 ms is 3 × 24 × 60 × 60 × 1000, three
                                                // days. Example: 2016-05-01 to 2016-05-04 gives
                                                // exactly 259200000 and passes; 2016-05-01 to
                                                // 2016-05-05 gives 345600000 and is rejected.
                                                if ((end.getTime() - start
                                                        .getTime()) > 259200000) {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "闪购时间必须在3天内");
                                                    return;
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            } catch (NumberFormatException e) {
                                                // Reached when the price field is empty or not a
                                                // number.
                                                MainUtils.showToast(getApplication(), "请填写闪购价格");
                                                return;
                                            }
                                            try {
                                                // Marks the item with status 3 and stores the price
                                                // and both dates; status 3 is what the review-cancel
                                                // action turns back to 1.
                                                AVObject object = objects.get(0);
                                                object.put("status", 3);
                                                object.put("flashPrice",
                                                        Double.parseDouble(flashPrice
                                                                .getText()
                                                                .toString()
                                                                .trim()));
                                                object.put("flashStartTime",
                                                        start);
                                                object.put("flashEndTime", end);
                                                // saveInBackground returns at once; the dialog stays
                                                // open until done runs, which dismisses it on
                                                // success and on failure alike.
                                                object.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(
                                                            AVException e) {
                                                        dialog.dismiss();
                                                        if (e == null) {
                                                            currFragment.flashData();
                                                        } else {
                                                            MainUtils
                                                                    .showToast(
                                                                            getApplication(),
                                                                            e.getLocalizedMessage());
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Catches exceptions thrown while building or
                                                // starting the save and shows their message.
                                                MainUtils.showToast(
                                                        getApplication(),
                                                        e.getMessage());
                                            }
                                        }
                                    }
                                });

                        // Returning true consumes every touch, so the EditText's own touch
                        // handling never runs; only ACTION_UP opens the picker, so one tap opens
                        // one dialog.
                        startTime.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_UP:
                                        timePicker(startTime);
                                        break;
                                }
                                return true;
                            }
                        });
                        // Same touch handling as the start field, writing the picked date into the
                        // end field instead.
                        endTime.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_UP:
                                        timePicker(endTime);
                                        break;
                                }
                                return true;
                            }
                        });
                        dialog.show();
                    }
                }
            });
        } else if (itemPosition == 200) {
            left.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            right.setText("取消闪购");
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currFragment == null) {
                        currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(0);
                    }

                    final ArrayList<AVObject> objects = currFragment.getSelected();
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(MyBabyActivity.this)
                                .setTitle("提示").setMessage("确定要将取消闪购吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        dialogInterface.dismiss();

                                        new AsyncTask<Void, Void, Exception>() {
                                            @Override
                                            protected Exception doInBackground(
                                                    Void... voids) {
                                                try {
                                                    for (AVObject object : objects) {
                                                        object.put("status", 1);
                                                        object.save();
                                                    }
                                                } catch (AVException e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    Exception result) {
                                                super.onPostExecute(result);
                                                if (result == null) {
                                                    currFragment.flashData();
                                                } else {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "操作失败");
                                                }
                                            }
                                        }.execute();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                }
            });
        } else if (itemPosition == 1) {
            // Delisted page: left puts the selected goods back on sale with status 1, right
            // deletes them.
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);

            left.setText("重新上架");
            // No null check here; in the pager flow this listener is installed when page 1 is
            // selected, and onPageSelected sets currFragment before any select-all change can fire
            // it.
            checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isCheck) {
                            currFragment.checkAll(isCheck);
                        }
                    });
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 重新上架
                    if (currFragment == null) {
                        currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(0);
                    }

                    // The selection comes from whatever fragment currFragment holds, resolved at
                    // click time.
                    final ArrayList<AVObject> objects = currFragment
                            .getSelected();
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(MyBabyActivity.this)
                                .setTitle("提示").setMessage("确定要将宝贝重新上架吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        dialogInterface.dismiss();

                                        new AsyncTask<Void, Void, Exception>() {
                                            @Override
                                            protected Exception doInBackground(
                                                    Void... voids) {
                                                try {
                                                    // Writes status 1 on each selected object, one save
                                                    // at a time; a failure stops the loop.
                                                    for (AVObject object : objects) {
                                                        object.put("status", 1);
                                                        object.save();
                                                    }
                                                } catch (AVException e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    Exception result) {
                                                super.onPostExecute(result);
                                                if (result == null) {
                                                    currFragment.flashData();
                                                } else {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "操作失败");
                                                }
                                            }
                                        }.execute();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                }
            });
            // The right button gets a new label and listener here, replacing the ones page 0
            // installed.
            right.setText("删除宝贝");
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 删除宝贝
                    if (currFragment == null) {
                        currFragment = (GoodsFragment) ((FragmentPagerAdapter) viewPager
                                .getAdapter()).getItem(0);
                    }

                    // The null and empty checks match the other actions.
                    final ArrayList<AVObject> objects = currFragment.getSelected();
                    if (objects == null || objects.size() == 0) {
                        MainUtils.showToast(getApplication(), "您还没有选择");
                    } else {
                        final AlertDialog dialog = new AlertDialog.Builder(MyBabyActivity.this)
                                .setTitle("提示").setMessage("确定要将宝贝下架吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {
                                        dialogInterface.dismiss();
                                        // 批量删除
                                        new AsyncTask<Void, Void, Exception>() {
                                            @Override
                                            protected Exception doInBackground(
                                                    Void... voids) {
                                                try {
                                                    // Deletes each selected object in turn; the first
                                                    // AVException stops the loop and earlier deletions
                                                    // remain.
                                                    for (AVObject object : objects) {
                                                        object.delete();
                                                    }
                                                } catch (AVException e) {
                                                    return e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(
                                                    Exception result) {
                                                super.onPostExecute(result);
                                                // On success the fragment reloads so deleted goods
                                                // disappear from the list.
                                                if (result == null) {
                                                    currFragment.flashData();
                                                } else {
                                                    MainUtils.showToast(
                                                            getApplication(),
                                                            "操作失败");
                                                }
                                            }
                                        }.execute();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialog.show();
                    }
                }
            });
        }
    }

    private WheelView mYearWheel;// 年(第一个滚轮)

    private WheelView mMonthWheel;// 月（第二个滚轮）

    private WheelView mDayWheel;// 日（第三个滚轮）

    private String mYearData[] = {"2015", "2016", "2017", "2018"};
    private String mMonthData[] = {"01", "02", "03", "04", "05", "06", "07",
            "08", "09", "10", "11", "12"};

    /**
     * Stays null until the month wheel first changes; updateDays rebuilds it for the selected
     * month.
     */
    private String mDayData[];

    /**
     * 年月日三级滚轮，选择结果写入 mView
     */
    private void timePicker(final EditText mView) {

        // A fresh dialog is built on every call, with wheels bound to the EditText passed in.
        final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);

        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_wheel_category, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText("请选择时间");
        dialog.setContentView(view);
        // 获取对话框当前的参数值
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Pinned to the bottom-left, width from CommonMethod.getWidth, height wrapping its
        // content.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        lp.width = CommonMethod.getWidth(this);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        // The wheel fields are reassigned on each call to this dialog's wheels; mDayData keeps the
        // last day list between calls.
        mYearWheel = (WheelView) dialog.findViewById(R.id.wheelOne);
        mYearWheel.setVisibility(View.VISIBLE);
        mMonthWheel = (WheelView) dialog.findViewById(R.id.wheelTwo);
        mDayWheel = (WheelView) dialog.findViewById(R.id.wheelThree);
        // Year and month get adapters now and start at item 0, that is 2015 and 01; the day wheel
        // stays empty until the month wheel first changes and updateDays gives it a list.
        mYearWheel.setViewAdapter(new ArrayWheelAdapter<String>(this,
                mYearData));
        mMonthWheel.setViewAdapter(new ArrayWheelAdapter<String>(this, mMonthData));

        // Once the days are shown, a new year redoes February's day count and the date text.
        mYearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // This check keeps the year listener from writing text before any day list exists.
                if (mDayWheel.getViewAdapter() != null) {
                    int year = Integer.parseInt(mYearData[newValue]);
                    // Index 1 is "02", February. Leap rule: 2016 % 4 == 0 and 2016 % 100 != 0
                    // gives 29; 2015, 2017 and 2018 give 28.
                    if (mMonthWheel.getCurrentItem() == 1) {
                        updateDays(((year % 4 == 0 && !(year % 100 == 0)) || (year % 400 == 0)) ? 29 : 28);
                    }
                    // updateDays resets the day wheel to item 0, so a February recompute writes
                    // day 1; for other months the current day is kept.
                    mView.setText(mYearData[newValue] + "-" + mMonthData[mMonthWheel.getCurrentItem()]
                            + "-" + mDayData[mDayWheel.getCurrentItem()]);
                }
            }
        });

        // 监听月的滚轮，根据选择的月改变日的滚轮内容
        mMonthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The year comes from the year wheel's current item, so a later year change is
                // handled by the year listener, not here.
                int year = Integer.parseInt(mYearData[mYearWheel
                        .getCurrentItem()]);

                int month = Integer.parseInt(mMonthData[newValue]);
                // February's count is set first, then the chain below overrides it for every other
                // month, so those months call updateDays twice and the second call wins. Example:
                // index 3 is "04", giving updateDays(28) then updateDays(30), so days 1 to 30.
                if (((year % 4 == 0 && !(year % 100 == 0)) || (year % 400 == 0)) && month == 2) {
                    updateDays(29);
                } else {
                    updateDays(28);
                }

                if (month == 1) {
                    updateDays(31);
                } else if (month == 3) {
                    updateDays(31);
                } else if (month == 4) {
                    updateDays(30);
                } else if (month == 5) {
                    updateDays(31);
                } else if (month == 6) {
                    updateDays(30);
                } else if (month == 7) {
                    updateDays(31);
                } else if (month == 8) {
                    updateDays(31);
                } else if (month == 9) {
                    updateDays(30);
                } else if (month == 10) {
                    updateDays(31);
                } else if (month == 11) {
                    updateDays(30);
                } else if (month == 12) {
                    updateDays(31);
                }
            }
        });

        // This listener is added after the one above that rebuilds mDayData. After a month
        // change it writes the date with day mDayData[0], i.e. day 1, or an empty day if no list
        // exists yet.
        mMonthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String year = mYearData[mYearWheel.getCurrentItem()];
                String month = mMonthData[mMonthWheel.getCurrentItem()];
                String day = "";
                if (mDayData != null && mDayData.length > 0) {
                    day = mDayData[0];
                }
                mView.setText(year + "-" + month
                        + "-" + day);
            }
        });

        mDayWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Only this listener writes the chosen day; mDayData is non-null here because the
                // day wheel has items only after updateDays has run.
                String year = mYearData[mYearWheel.getCurrentItem()];
                String month = mMonthData[mMonthWheel.getCurrentItem()];
                mView.setText(year + "-" + month
                        + "-" + mDayData[newValue]);
            }
        });

        // Controls how many rows each wheel shows; the year wheel shows 2, month and day 5.
        mYearWheel.setVisibleItems(2);
        mMonthWheel.setVisibleItems(5);
        mDayWheel.setVisibleItems(5);

        // The date text stays as it was until one of the wheels changes.
        dialog.show();
    }

    /**
     * Builds day labels 1..num without leading zeros, e.g. num 30 gives "1" to "30". The wheel
     * index newValue then maps to day newValue + 1. The wheel goes back to day 1, the day the
     * date text takes after a month change.
     */
    private void updateDays(int num) {
        // A new array on each call, so the day listeners always index the list the wheel currently
        // shows.
        mDayData = new String[num];
        for (int i = 0; i < num; i++) {
            mDayData[i] = i + 1 + "";
        }
        mDayWheel.setViewAdapter(new ArrayWheelAdapter<String>(this,
                mDayData));
        // Going back to item 0 keeps the wheel index within the new list when a month has fewer
        // days than the last one.
        mDayWheel.setCurrentItem(0);
    }

    /**
     * Serves the prebuilt fragments in list order; getItem returns stored instances, which lets
     * the activity call it to reach the fragment of a page.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> list;


        public MyFragmentPagerAdapter(FragmentManager fm,
                                      ArrayList<Fragment> list) {
            super(fm);
            // Keeps a reference to the activity's fragmentList, not a copy.
            this.list = list;
        }

        @Override
        public int getCount() {
            // Two in this activity, one per state.
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry that onCreate added to ExitAppUtils.
        ExitAppUtils.getInstance().delActivity(this);
    }
}
