/*
 * Drives BrandActivity, the store profile screen, for a signed-in seller: filling in the profile,
 * adding text and picture stories, picking a founding date on three wheels, reordering and
 * deleting stories, and the checks that stop a save. Gallery is registered as the media provider,
 * so ImageGroupActivity and ShowImageActivity see one picture written by picture(). Each save
 * starts with a tap on mUploadall and is judged by its toast. The saved ECStore and its stories
 * are then read back through AVQuery, and some tests open the screen again to see them shown.
 */
package com.shop.xh.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.mobeta.android.dslv.DragSortListView;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import static com.shop.xh.TestSupport.clickText;
import static com.shop.xh.TestSupport.pick;
import static com.shop.xh.TestSupport.text;
import static com.shop.xh.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store profile, its stories and its founding-date wheels. */
@RunWith(RobolectricTestRunner.class)
public class BrandActivityTest {

    /** The device's image store as ImageGroupActivity reads it: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Path of the one picture that every query returns; a test sets it before the provider is
         * registered.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection and the row holds one value, so the
            // projection must name exactly one column or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every query returns the same single row, whatever the URI or selection.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The remaining provider methods return null or 0 and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newStoreIsSavedWithItsStoriesAndShownAgain() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        // A 40 by 30 picture; its size is checked later in the saved file's metadata.
        Gallery.path = picture("story.jpg", 40, 30);
        // Registered under MediaStore's authority, so media queries from the image screens reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        BrandActivity brand = open();
        type(brand, R.id.title, "小店");
        type(brand, R.id.simpleInfo, "卖好东西");
        type(brand, R.id.mTextAdress, "北京路1号");
        type(brand, R.id.mTextPhone, "13800000002");
        type(brand, R.id.mTextEmail, "shop@example.com");
        Dialog wheels = dates(brand);
        // Wheel rows are zero-based: row 1 of the month wheel is the second month, and row 28 of
        // the day wheel is day 29, which exists because that month has 29 days in the year at row
        // 10.
        pick(wheels, R.id.wheelOne, 10);
        pick(wheels, R.id.wheelTwo, 1);
        pick(wheels, R.id.wheelThree, 28);
        assertEquals("2012年02月29日", text(brand, R.id.mTextTime));

        brand.findViewById(R.id.mshopaddxinxi).performClick();
        // In this menu mTextCamera starts AddTextActivity for a text story.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextCamera).performClick();
        Intent toText = shadowOf(brand).getNextStartedActivity();
        AddTextActivity addText = Robolectric.buildActivity(AddTextActivity.class, toText).setup().get();
        type(addText, R.id.commentContent, "十年老店");
        clickText(addText, "完成");
        shadowOf(brand).receiveResult(toText, shadowOf(addText).getResultCode(), shadowOf(addText).getResultIntent());

        brand.findViewById(R.id.mshopaddxinxi).performClick();
        // mTextPhoto starts the picture group list, which reads Gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        Intent toGroups = shadowOf(brand).getNextStartedActivity();
        ImageGroupActivity groups = Robolectric.buildActivity(ImageGroupActivity.class, toGroups).setup().get();
        ListView groupList = (ListView) groups.findViewById(R.id.groupList);
        // Group 0 is the single group built from Gallery's picture.
        groupList.performItemClick(null, 0, 0);
        Intent toImages = shadowOf(groups).getNextStartedActivity();
        ShowImageActivity images = Robolectric.buildActivity(ShowImageActivity.class, toImages).setup().get();
        ((GridView) images.findViewById(R.id.child_grid)).getChildAt(0).performClick();
        // The first grid cell is selected, and 选择 returns it.
        clickText(images, "选择");
        shadowOf(groups).receiveResult(toImages, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        // The group screen passes the selection on with result code 400.
        assertEquals(400, shadowOf(groups).getResultCode());
        shadowOf(brand).receiveResult(toGroups, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());

        upload(brand);
        AVQuery<AVObject> query = new AVQuery<>("ECStore");
        query.include("detailInfo_2");
        List<AVObject> stores = query.find();
        assertEquals(1, stores.size());
        AVObject store = stores.get(0);
        // The new store belongs to the signed-in seller.
        assertEquals(seller.getObjectId(), store.getAVObject("owner").getObjectId());
        assertEquals(Arrays.asList("小店", "卖好东西", "2012年02月29日", "北京路1号", "13800000002", "shop@example.com"),
                Arrays.asList(store.getString("name"), store.getString("simpleInfo"), store.getString("realCreateTime"),
                        store.getString("storeAddr"), store.getString("contactPhone"), store.getString("contactEmail")));
        // A new store gets storeType 1 and starts uncertified.
        assertEquals(1, store.getInt("storeType"));
        assertFalse(store.getBoolean("isCertificated"));
        List<AVObject> stories = store.getList("detailInfo_2");
        // Stories keep the order they were added in: text first (type 1), then the picture (type
        // 0).
        assertEquals(2, stories.size());
        assertEquals(1, stories.get(0).getInt("type"));
        assertEquals("十年老店", stories.get(0).getString("content"));
        assertEquals(0, stories.get(1).getInt("type"));
        // The only saved file is the story picture, and its metadata records the 40 by 30 size.
        AVObject file = new AVQuery<>("_File").find().get(0);
        assertEquals(file.getObjectId(), stories.get(1).getAVFile("image").getObjectId());
        Map<?, ?> meta = (Map<?, ?>) file.get("metaData");
        assertEquals(Arrays.asList(40, 30), Arrays.asList(meta.get("width"), meta.get("height")));

        BrandActivity again = open();
        assertEquals("小店", text(again, R.id.title));
        // An uncertified store shows 未通过.
        assertEquals("未通过", text(again, R.id.status));
        assertEquals("2012年02月29日", text(again, R.id.mTextTime));
        assertEquals("shop@example.com", text(again, R.id.mTextEmail));
        ViewGroup rows = (ViewGroup) again.findViewById(R.id.dragList);
        assertEquals(2, rows.getChildCount());
        assertEquals("十年老店", ((TextView) rows.getChildAt(0).findViewById(R.id.mTextView)).getText().toString());
        // The picture story's row shows its image view.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void badPhoneOrEmailSavesNothing() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        BrandActivity brand = open();
        type(brand, R.id.title, "小店");
        // A five-digit phone is refused before anything is saved.
        type(brand, R.id.mTextPhone, "12345");
        brand.findViewById(R.id.mUploadall).performClick();
        assertEquals("手机格式不正确", ShadowToast.getTextOfLatestToast());
        type(brand, R.id.mTextPhone, "13800000002");
        // An email with nothing after the @ is refused as well.
        type(brand, R.id.mTextEmail, "shop@");
        brand.findViewById(R.id.mUploadall).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        // Lets any posted save work run before checking that no store exists.
        TestSupport.idle();
        assertTrue(new AVQuery<>("ECStore").find().isEmpty());
    }

    @Test
    public void certifiedStoreAsksFirstAndIsSavedUncertified() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        // Marks the store certified, so saving must ask first.
        store.put("isCertificated", true);
        store.save();
        BrandActivity brand = open();
        assertEquals("已通过", text(brand, R.id.status));
        brand.findViewById(R.id.mUploadall).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Saving a certified store asks for confirmation before going ahead.
        assertEquals("此操作需要重新审核，确定要执行吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming saves the store with its certification cleared.
        assertFalse(store.fetch().getBoolean("isCertificated"));
    }

    @Test
    public void storiesComeBackReorderedAndOneCanBeDeleted() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        List<AVObject> stories = new ArrayList<>();
        // Three text stories, the first and last with equal content, so rows can be told apart by
        // object rather than by text.
        for (String content : new String[]{"第一段", "第二段", "第一段"}) {
            AVObject story = new AVObject("ECDetailInfo");
            story.put("content", content);
            story.put("type", 1);
            stories.add(story);
        }
        store.put("detailInfo_2", stories);
        store.save();
        BrandActivity brand = open();
        ViewGroup rows = (ViewGroup) brand.findViewById(R.id.dragList);
        rows.getChildAt(0).findViewById(R.id.mTextView).performClick();
        // The row menu's edit entry starts EditStoryActivity with the stories.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextEdit).performClick();
        Intent toEdit = shadowOf(brand).getNextStartedActivity();
        EditStoryActivity edit = Robolectric.buildActivity(EditStoryActivity.class, toEdit).setup().get();
        ((DragSortListView) edit.findViewById(android.R.id.list)).moveItem(1, 0);
        clickText(edit, "确定");
        shadowOf(brand).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The main screen's rows follow the new order.
        assertEquals(Arrays.asList("第二段", "第一段", "第一段"), rowTexts(rows));

        rows.getChildAt(0).findViewById(R.id.mTextView).performClick();
        // Deletes the first row.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextDelete).performClick();
        assertEquals(Arrays.asList("第一段", "第一段"), rowTexts(rows));
        upload(brand);
        List<AVObject> saved = store.fetch().getList("detailInfo_2");
        assertEquals(2, saved.size());
        // After the move the rows were stories 1, 0, 2; deleting the first leaves stories 0 and 2,
        // and the saved list keeps those same objects in that order.
        assertEquals(stories.get(0).getObjectId(), saved.get(0).getObjectId());
        assertEquals(stories.get(2).getObjectId(), saved.get(1).getObjectId());
    }

    @Test
    public void dateWheelOffersTheMonthsDays() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        BrandActivity brand = open();
        Dialog wheels = dates(brand);
        WheelView days = (WheelView) wheels.findViewById(R.id.wheelThree);
        // Year row 10 with month row 1 gives a month of 29 days.
        pick(wheels, R.id.wheelOne, 10);
        pick(wheels, R.id.wheelTwo, 1);
        assertEquals(29, days.getViewAdapter().getItemsCount());
        // Month row 3 is a 30-day month.
        pick(wheels, R.id.wheelOne, 13);
        pick(wheels, R.id.wheelTwo, 3);
        assertEquals(30, days.getViewAdapter().getItemsCount());
        // Month row 1 in year row 13 has 28 days.
        pick(wheels, R.id.wheelTwo, 1);
        assertEquals(28, days.getViewAdapter().getItemsCount());
        // Day row 27, the 28th day, stays selected when the year changes back and the day count
        // grows to 29.
        pick(wheels, R.id.wheelThree, 27);
        pick(wheels, R.id.wheelOne, 10);
        assertEquals(29, days.getViewAdapter().getItemsCount());
        // The text follows the last picked rows: year row 10, month row 1, day row 27.
        assertEquals("2012年02月28日", text(brand, R.id.mTextTime));
    }

    @Test
    public void picturesThatAreGoneCrashNothingAndSaveNothing() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        BrandActivity brand = open();
        // A photo picked and then deleted from the device before it is read.
        String gone = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.jpg").getAbsolutePath();
        brand.findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        Intent toGallery = shadowOf(brand).getNextStartedActivity();
        // The gallery result points at a file that was never written.
        shadowOf(brand).receiveResult(toGallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gone))));

        brand.findViewById(R.id.mshopaddxinxi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        Intent toGroups = shadowOf(brand).getNextStartedActivity();
        // Answers the story picture request as the group screen would, with result code 400 and
        // the missing path under list.
        shadowOf(brand).receiveResult(toGroups, 400, new Intent().putExtra("list", new ArrayList<>(Arrays.asList(gone))));
        brand.findViewById(R.id.mUploadall).performClick();
        // The save reports an upload error instead of crashing.
        TestSupport.waitFor(() -> "上传错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("上传错误，请重试", ShadowToast.getTextOfLatestToast());
        // Nothing is saved when a picture cannot be read.
        assertTrue(new AVQuery<>("ECStore").find().isEmpty());
    }

    private static BrandActivity open() {
        BrandActivity brand = Robolectric.buildActivity(BrandActivity.class).setup().get();
        // Runs posted callbacks so data loaded at start is on screen.
        TestSupport.idle();
        return brand;
    }

    private static void upload(BrandActivity brand) throws InterruptedException {
        brand.findViewById(R.id.mUploadall).performClick();
        // The save runs in the background; 成功 is the toast it shows when done.
        TestSupport.waitFor(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the date field and returns the wheel dialog it opens. */
    private static Dialog dates(BrandActivity brand) {
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_UP touch at (0, 0) straight to the date field instead of calling
        // performClick; the wheel dialog it opens is then the latest dialog.
        brand.findViewById(R.id.mTextTime).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> rowTexts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Reads each story row's text, in row order.
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.mTextView)).getText().toString());
        }
        return texts;
    }

    /** A JPEG the camera or gallery would have left on the device. */
    private static String picture(String name, int width, int height) throws Exception {
        // Written under DCIM/Camera on external storage and returned as an absolute path, the form
        // Gallery hands out.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }
}
