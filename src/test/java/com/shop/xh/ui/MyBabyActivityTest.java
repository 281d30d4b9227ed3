/*
 * Drives the goods-management screen against a store whose goods' status field decides their page:
 * status 1 goods appear on grid page 0, and status 2 goods on page 1. Bottom-bar buttons are
 * clicked by their text, and their alert dialogs are confirmed. The saved goods are then re-read
 * inside pump, which keeps running queued main-looper tasks until the backend shows the change.
 * Helpers reach each page's grid through the pager's fragment adapter and build item views
 * straight from the grid adapter. The flash-sale and wheel tests fill date fields through a wheel
 * dialog that a synthetic touch opens.
 */
package com.shop.xh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import static com.shop.xh.TestSupport.clickText;
import static com.shop.xh.TestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing the store's listed and delisted goods. */
@RunWith(RobolectricTestRunner.class)
public class MyBabyActivityTest {

    @Test
    public void goodsAreDelistedRelistedAndDeleted() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        // A and B start listed (status 1) and C starts delisted (status 2), each priced 99.0 by
        // goods().
        AVObject a = goods(store, "A", 1), b = goods(store, "B", 1), c = goods(store, "C", 2);
        MyBabyActivity baby = open(store);
        // Page 0 lists the listed goods in the order they were saved.
        assertEquals(Arrays.asList("A", "B"), names(grid(baby, 0)));
        assertEquals(Arrays.asList("C"), names(grid(baby, 1)));

        // Manage mode shows the bottom bar and a check box on every grid item.
        clickText(baby, "管理");
        assertEquals(View.VISIBLE, baby.findViewById(R.id.bottomManager).getVisibility());
        assertEquals(View.VISIBLE, item(grid(baby, 0), 0).findViewById(R.id.checkOne).getVisibility());
        // With nothing checked, the action only raises a toast and no dialog is confirmed.
        clickText(baby, "宝贝下架");
        assertEquals("您还没有选择", ShadowToast.getTextOfLatestToast());
        // The bar's checkBox selects the whole current page; item 1 being checked shows it reached
        // past the first item.
        baby.findViewById(R.id.checkBox).performClick();
        assertTrue(((CheckBox) item(grid(baby, 0), 1).findViewById(R.id.checkOne)).isChecked());
        confirm(baby, "宝贝下架", "确定要将宝贝下架吗？");
        // This waits on b, the later of the two saves, before both statuses are compared.
        pump(() -> status(b) == 2);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(status(a), status(b)));
        TestSupport.settle();
        // Once settled, the listed page has reloaded and is empty, because A and B now have status
        // 2.
        assertEquals(0, grid(baby, 0).getAdapter().getCount());

        clickText(baby, "已下架");
        clickText(baby, "删除宝贝");
        assertEquals("您还没有选择", ShadowToast.getTextOfLatestToast());
        // Only C is checked on the delisted page, after the delete button refused an empty
        // selection.
        item(grid(baby, 1), 0).findViewById(R.id.checkOne).performClick();
        confirm(baby, "重新上架", "确定要将宝贝重新上架吗？");
        pump(() -> status(c) == 1);
        TestSupport.settle();
        // With C relisted, the delisted page now holds A and B.
        assertEquals(Arrays.asList("A", "B"), names(grid(baby, 1)));
        baby.findViewById(R.id.checkBox).performClick();
        // Select-all on the delisted page takes A and B, and the confirmed delete removes them.
        confirm(baby, "删除宝贝", "确定要将宝贝下架吗？");
        // count() gives -1 when the query fails, so a failing query keeps the poll going rather
        // than ending it early.
        pump(() -> count() == 1);
        assertEquals(c.getObjectId(), new AVQuery<>("ECGoods").find().get(0).getObjectId());
    }

    @Test
    public void flashSaleRequestIsCheckedThenSaved() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVObject a = goods(store, "A", 1);
        MyBabyActivity baby = open(store);
        clickText(baby, "管理");
        item(grid(baby, 0), 0).findViewById(R.id.checkOne).performClick();
        clickText(baby, "申请闪购");
        Dialog flash = ShadowDialog.getLatestDialog();
        assertEquals("A", ((TextView) flash.findViewById(R.id.goodsName)).getText().toString());
        // The dialog shows the goods' sellPrice of 99.0 with a yuan sign.
        assertEquals("￥99.0", ((TextView) flash.findViewById(R.id.sellPrice)).getText().toString());
        EditText start = (EditText) flash.findViewById(R.id.startTime);
        EditText end = (EditText) flash.findViewById(R.id.endTime);
        EditText price = (EditText) flash.findViewById(R.id.flashPrice);
        // Each row is the flash price, the start day row, the end day row and the expected toast.
        // The year and month wheels stay at row 1, and the rows run empty price, price not below
        // 99.0, end before start, then a span from day row 0 to 4.
        String[][] refused = {{"", "2", "4", "请填写闪购价格"}, {"100", "2", "4", "闪购价格必须小于商品价格"},
                {"80", "2", "0", "结束时间必须大于开始时间"}, {"80", "0", "4", "闪购时间必须在3天内"}};
        for (String[] r : refused) {
            price.setText(r[0]);
            date(start, 1, 1, Integer.parseInt(r[1]));
            date(end, 1, 1, Integer.parseInt(r[2]));
            flash.findViewById(R.id.comimit).performClick();
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
        }
        // Only the start moves, to day row 1. End day row 4 and price 80 are left over from the
        // last refused row, so this request passes.
        date(start, 1, 1, 1);
        // Year row 1 and month row 1 give 2016-02, and day row 1 gives day 2, written without zero
        // padding.
        assertEquals("2016-02-2", start.getText().toString());
        flash.findViewById(R.id.comimit).performClick();
        pump(() -> status(a) == 3);
        a.fetch();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Start day row 1 gives the 2nd and end day row 4 gives the 5th, a three-day span. Status
        // 3 is what the request saves.
        assertEquals(Arrays.asList(3, 80.0, day.parse("2016-02-02"), day.parse("2016-02-05")),
                Arrays.asList(a.get("status"), a.get("flashPrice"), a.get("flashStartTime"), a.get("flashEndTime")));
    }

    @Test
    public void dateWheelOffersTheMonthsDays() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        goods(store, "A", 1);
        MyBabyActivity baby = open(store);
        clickText(baby, "管理");
        item(grid(baby, 0), 0).findViewById(R.id.checkOne).performClick();
        clickText(baby, "申请闪购");
        EditText start = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.startTime);
        tap(start);
        Dialog wheels = ShadowDialog.getLatestDialog();
        WheelView days = (WheelView) wheels.findViewById(R.id.wheelThree);
        // Year row 0 is 2015, so month row 1 (February) offers 28 days.
        pick(wheels, R.id.wheelTwo, 1);
        assertEquals(28, days.getViewAdapter().getItemsCount());
        // Year row 1 (2016) with month row 3 (April) gives 30 days, and switching back to February
        // gives 29 for the leap year.
        pick(wheels, R.id.wheelOne, 1);
        pick(wheels, R.id.wheelTwo, 3);
        assertEquals(30, days.getViewAdapter().getItemsCount());
        pick(wheels, R.id.wheelTwo, 1);
        assertEquals(29, days.getViewAdapter().getItemsCount());
        // Day row 28, the 29th, is chosen before the year drops to 2015. The day list shrinks to
        // 28, and the field shows whatever day the wheel now holds.
        pick(wheels, R.id.wheelThree, 28);
        pick(wheels, R.id.wheelOne, 0);
        assertEquals(28, days.getViewAdapter().getItemsCount());
        // The field text follows the wheels while the dialog is still open; no dismiss is needed.
        assertEquals("2015-02-" + days.getViewAdapter().getItemText(days.getCurrentItem()), start.getText().toString());
        // After day row 14, moving to April keeps the field in step with the current day item.
        pick(wheels, R.id.wheelThree, 14);
        pick(wheels, R.id.wheelTwo, 3);
        assertEquals("2015-04-" + days.getViewAdapter().getItemText(days.getCurrentItem()), start.getText().toString());
    }

    private static MyBabyActivity open(AVObject store) throws InterruptedException {
        // setup() runs the activity through create, start and resume, with the store id passed as
        // the storeId extra.
        MyBabyActivity baby = Robolectric.buildActivity(MyBabyActivity.class,
                new Intent().putExtra("storeId", store.getObjectId())).setup().get();
        TestSupport.settle();
        return baby;
    }

    /**
     * Runs the main looper until done holds, 20 ms of clock a step, one task at a time: the
     * pull-to-refresh frames repost their scrolling at once, which would keep a plain idle() going.
     */
    private static void pump(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // After 500 steps, about 10 s of clock, pump returns quietly and the caller's next
        // assertion reports the failure.
        for (int step = 0; step < 500 && !done.getAsBoolean(); step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            // The cap of 100 tasks per step stops a task that reposts itself from holding the loop
            // forever.
            for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
            // The real sleep gives other threads time to run between steps.
            Thread.sleep(2);
        }
    }

    private static AVObject goods(AVObject store, String name, int status) throws Exception {
        AVObject goods = new AVObject("ECGoods");
        goods.put("store", store);
        goods.put("name", name);
        goods.put("sellPrice", 99.0);
        goods.put("goodsNum", 5);
        goods.put("status", status);
        goods.save();
        return goods;
    }

    private static int status(AVObject goods) {
        try {
            // fetch() reloads the goods from the backend, so the status is current. Any failure
            // yields -1, which keeps pump waiting instead of throwing.
            return goods.fetch().getInt("status");
        } catch (Exception e) {
            return -1;
        }
    }

    private static int count() {
        try {
            return new AVQuery<>("ECGoods").find().size();
        } catch (Exception e) {
            return -1;
        }
    }

    private static GridView grid(MyBabyActivity baby, int page) {
        ViewPager pager = (ViewPager) baby.findViewById(R.id.viewPager);
        // The grid is read from the view of the fragment that getItem returns for that page. A
        // fragment without a view would throw here.
        View root = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
        return (GridView) root.findViewById(R.id.rotate_header_grid_view);
    }

    private static View item(GridView grid, int position) {
        // Passing no recycled view makes the adapter build a fresh row from its current data, even
        // for rows that were never laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) item(grid, i).findViewById(R.id.mTextName)).getText().toString());
        }
        return names;
    }

    /** Taps a bottom-bar button and confirms the question it asks. */
    private static void confirm(MyBabyActivity baby, String button, String question) {
        clickText(baby, button);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks a date on the wheels the field opens: rows of year, month and day. */
    private static void date(EditText field, int year, int month, int day) {
        tap(field);
        Dialog wheels = ShadowDialog.getLatestDialog();
        pick(wheels, R.id.wheelOne, year);
        pick(wheels, R.id.wheelTwo, month);
        pick(wheels, R.id.wheelThree, day);
        // Dismissing leaves the picked date in the field, as the later commit shows.
        wheels.dismiss();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at 0,0 is sent, with no ACTION_DOWN. This is enough to open the wheel
        // dialog of the date and courier fields these tests tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
