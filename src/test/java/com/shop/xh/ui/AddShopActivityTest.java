/*
 * Drives AddShopActivity against a seeded store and seeded categories, then reads what it saved
 * through AVQuery. Each child screen (text story, parameters, specifications) is built from the
 * intent the main screen started, and its result is handed back with receiveResult, because
 * separately built activities do not return results on their own. open() waits for the progress
 * bar to go, banner() answers the gallery request with a JPEG on external storage, and
 * categories() saves one main category, 服装, with two detail categories and one parameter type.
 * Reopening with an objectId checks the edit path.
 */
package com.shop.xh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import static com.shop.xh.TestSupport.clickText;
import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding goods to the store and opening them again. */
@RunWith(RobolectricTestRunner.class)
public class AddShopActivityTest {

    @Test
    public void newGoodsAreSavedForTheStoreAndShownWhenOpenedAgain() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVObject clothes = categories();
        // Only storeId is passed, so the screen creates new goods; adding objectId below opens
        // existing goods instead.
        AddShopActivity add = open(new Intent().putExtra("storeId", store.getObjectId()));
        add.findViewById(R.id.mTextCategory).performClick();
        // The category field opens a dialog of wheels. With one main category seeded, row 1 of the
        // third wheel is its second detail category.
        Dialog wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.wheelThree)).performItemClick(null, 1, 1);
        // While picking, the field joins the main and detail names with no separator; a reopened
        // screen shows them with a slash.
        assertEquals("服装衬衫", text(add, R.id.mTextCategory));
        wheels.dismiss();
        banner(add);
        fill(add, "新T恤", "99", "59", "10", "100", "广州");

        // The mTextAdd entry of the story menu starts AddTextActivity.
        story(add, R.id.mTextAdd);
        Intent toText = shadowOf(add).getNextStartedActivity();
        AddTextActivity addText = Robolectric.buildActivity(AddTextActivity.class, toText).setup().get();
        ((EditText) addText.findViewById(R.id.commentContent)).setText("纯棉");
        clickText(addText, "完成");
        // Feeds the child's result back to the main screen as onActivityResult would receive it.
        shadowOf(add).receiveResult(toText, shadowOf(addText).getResultCode(), shadowOf(addText).getResultIntent());
        story(add, R.id.mTextSpec);
        Intent toParams = shadowOf(add).getNextStartedActivity();
        SpecDetailActivity params = Robolectric.buildActivity(SpecDetailActivity.class, toParams).setup().get();
        // Runs posted callbacks so the parameter screen has finished loading before 完成 is tapped.
        TestSupport.idle();
        clickText(params, "完成");
        shadowOf(add).receiveResult(toParams, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
        // mshopaddxinxi starts AddSpecActivity; finishing it with no edits keeps the specification
        // names it opens with.
        add.findViewById(R.id.mshopaddxinxi).performClick();
        Intent toSpecs = shadowOf(add).getNextStartedActivity();
        AddSpecActivity specs = Robolectric.buildActivity(AddSpecActivity.class, toSpecs).setup().get();
        clickText(specs, "完成");
        shadowOf(add).receiveResult(toSpecs, shadowOf(specs).getResultCode(), shadowOf(specs).getResultIntent());

        clickText(add, "完成");
        // Saving runs in the background, so the screen is polled until it finishes, for up to 10
        // s.
        TestSupport.waitFor(add::isFinishing);
        // 400 is the result code the screen returns after a save.
        assertEquals(400, shadowOf(add).getResultCode());
        // The includes make the nested detail category, specifications and stories come back with
        // their fields.
        AVQuery<AVObject> query = new AVQuery<>("ECGoods");
        query.include("detailCate");
        query.include("specifications");
        query.include("detailInfo_2");
        List<AVObject> saved = query.find();
        assertEquals(1, saved.size());
        AVObject goods = saved.get(0);
        assertEquals(store.getObjectId(), goods.getAVObject("store").getObjectId());
        // Typed prices and counts come back as doubles. The other fields hold the values new goods
        // get: status 1, nothing sold, no score settings, and 0 for both type fields.
        assertEquals(Arrays.asList("新T恤", 99.0, 59.0, 10.0, 100.0, "广州", 1, 0, false, 0, 0, 0),
                Arrays.asList(goods.getString("name"), goods.get("price"), goods.get("sellPrice"), goods.get("postPrice"),
                        goods.get("goodsNum"), goods.getString("goodsAddr"), goods.get("status"), goods.get("soldNum"),
                        goods.get("isScored"), goods.get("giveScore"), goods.get("goodType"), goods.get("type")));
        // A saved banner has an object id, meaning the picked JPEG was uploaded.
        assertTrue(goods.getAVFile("goodsBanner").getObjectId() != null);
        assertEquals(clothes.getObjectId(), goods.getAVObject("mainCate").getObjectId());
        assertEquals("衬衫", goods.getAVObject("detailCate").getString("cateName"));
        List<AVObject> stories = goods.getList("detailInfo_2");
        // The typed text is story 0, with type 1; story 1 is an image story of type 0 with no
        // content.
        assertEquals(Arrays.asList("纯棉", null), Arrays.asList(stories.get(0).getString("content"), stories.get(1).getString("content")));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(stories.get(0).getInt("type"), stories.get(1).getInt("type")));
        assertTrue(stories.get(1).getAVFile("image").getObjectId() != null);
        List<AVObject> specifications = goods.getList("specifications");
        assertEquals(Arrays.asList("颜色", "尺码"), Arrays.asList(specifications.get(0).getString("name"), specifications.get(1).getString("name")));
        // The parameter type 材质 comes from the category, and its content list of 棉 and 麻 is stored
        // as one string joined with /.
        assertEquals(Collections.singletonList(param("材质", "棉/麻")), goods.getList("parameters"));
        // Saving goods marks both their main category and their detail category as having goods.
        assertTrue(clothes.fetch().getBoolean("hasGood"));
        assertTrue(goods.getAVObject("detailCate").getBoolean("hasGood"));
        // The store gains a customCates entry that pairs the main category with a list of its used
        // detail categories.
        List<AVObject> customCates = store.fetch().getList("customCates");
        AVObject pair = customCates.get(0).fetch();
        assertEquals(clothes.getObjectId(), pair.getAVObject("mainCate").getObjectId());
        assertEquals(goods.getAVObject("detailCate").getObjectId(), ((AVObject) pair.getList("detailCate").get(0)).getObjectId());

        AddShopActivity again = open(new Intent().putExtra("storeId", store.getObjectId()).putExtra("objectId", goods.getObjectId()));
        // Saved numbers come back as doubles, so 99 shows as 99.0.
        assertEquals(Arrays.asList("新T恤", "99.0", "59.0", "服装/衬衫", "10.0", "100.0", "广州"),
                Arrays.asList(text(again, R.id.mEditName), text(again, R.id.mOriginalPrice), text(again, R.id.mDiscountPrice),
                        text(again, R.id.mTextCategory), text(again, R.id.mEditFreight), text(again, R.id.mEditInventory),
                        text(again, R.id.mEditLocal)));
        ViewGroup rows = (ViewGroup) again.findViewById(R.id.dragList);
        // Both saved stories come back as rows of the drag list.
        assertEquals(2, rows.getChildCount());
        assertEquals("纯棉", ((TextView) rows.getChildAt(0).findViewById(R.id.mTextView)).getText().toString());
    }

    @Test
    public void eachMissingFieldStopsCompletionInTurn() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVObject clothes = categories();
        AddShopActivity add = open(new Intent().putExtra("storeId", store.getObjectId()));
        // The fields in the order the screen checks them; 0 marks the banner, which is picked
        // rather than typed.
        int[] fields = {R.id.mEditFreight, R.id.mDiscountPrice, 0, R.id.mOriginalPrice, R.id.mEditName, R.id.mEditInventory, R.id.mEditLocal};
        String[] messages = {"请设置邮费", "请填写商品折扣价", "请上传商品图", "请填写价格", "请填写商品名", "请填库存", "请填写地址"};
        // Each tap reports the first missing field. Filling that field with 1, or picking a
        // banner, lets the next tap reach the next check.
        for (int i = 0; i < fields.length; i++) {
            clickText(add, "完成");
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            if (fields[i] == 0) banner(add);
            else ((EditText) add.findViewById(fields[i])).setText("1");
        }
        clickText(add, "完成");
        // Category is checked after every field in the list above.
        assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.mTextCategory).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheelThree)).performItemClick(null, 1, 1);
        // With every required field set, the save goes through without stories, parameters or
        // specifications.
        clickText(add, "完成");
        TestSupport.waitFor(add::isFinishing);
        AVObject plain = AVQuery.getQuery("ECGoods").find().get(0);
        // Goods saved without parameter input have no parameters field at all.
        assertNull(plain.get("parameters"));
        // Reopening goods that lack parameters still shows their category and leaves the screen
        // open.
        AddShopActivity reopened = open(new Intent().putExtra("storeId", store.getObjectId()).putExtra("objectId", plain.getObjectId()));
        assertEquals("服装/衬衫", text(reopened, R.id.mTextCategory));
        assertFalse(reopened.isFinishing());

        // Goods with status 3, an empty parameter list and no name, price or banner.
        AVObject flash = new AVObject("ECGoods");
        flash.put("status", 3);
        flash.put("mainCate", clothes);
        flash.put("detailCate", clothes.getList("detailCate").get(0));
        flash.put("parameters", new ArrayList<>());
        flash.save();
        AddShopActivity edit = open(new Intent().putExtra("storeId", store.getObjectId()).putExtra("objectId", flash.getObjectId()));
        clickText(edit, "完成");
        // Goods in status 3 are refused on 完成 with this toast.
        assertEquals("您正在闪购中，无法修改", ShadowToast.getTextOfLatestToast());
        // Runs posted callbacks so that a finish() scheduled after the toast would show up.
        TestSupport.idle();
        assertFalse(edit.isFinishing());
    }

    @Test
    public void groupsAndCategoriesWithNothingUnderThemCanBePicked() throws Exception {
        AVObject store = TestSupport.store(TestSupport.seller("13800000001", "secret1"), "小店");
        // A second main category with no detailCate list.
        AVObject clothes = categories(), figures = new AVObject("ECGoodsCate");
        clothes.put("goodType", 1);
        clothes.save();
        figures.put("cateName", "手办");
        figures.put("goodType", 1);
        figures.save();
        AddShopActivity add = open(new Intent().putExtra("storeId", store.getObjectId()));
        add.findViewById(R.id.mTextCategory).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        // Picking row 1 of the first wheel must work with these categories, and the second wheel
        // then offers two entries.
        TestSupport.pick(wheels, R.id.wheelOne, 1);
        assertEquals(2, ((WheelView) wheels.findViewById(R.id.wheelTwo)).getViewAdapter().getItemsCount());
    }

    @Test
    public void aFailedBannerUploadStopsTheSaveAndTheNextTrySavesIt() throws Exception {
        AVObject store = TestSupport.store(TestSupport.seller("13800000001", "secret1"), "小店");
        AVObject clothes = categories();
        // Two goods in 服装, one under 衬衫 (index 1) and one under T恤 (index 0), whose banner file is
        // gone.
        AVObject shirt = lostBanner(store, clothes, 1), tee = lostBanner(store, clothes, 0);
        // Id of the deleted file, kept to show later that a new file replaced it.
        String lost = shirt.getAVFile("goodsBanner").getObjectId();
        for (AVObject goods : new AVObject[]{shirt, tee}) {
            AddShopActivity edit = open(new Intent().putExtra("storeId", store.getObjectId()).putExtra("objectId", goods.getObjectId()));
            // A new banner is picked, yet the first 完成 still reports a missing banner and keeps
            // the screen open; the second 完成 saves and finishes.
            banner(edit);
            clickText(edit, "完成");
            TestSupport.waitFor(() -> "请上传商品图".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(edit.isFinishing());
            clickText(edit, "完成");
            TestSupport.waitFor(edit::isFinishing);
            assertTrue(edit.isFinishing());
        }
        // The shirt's banner now points at a newly uploaded file.
        assertNotEquals(lost, shirt.fetch().getAVFile("goodsBanner").getObjectId());
        AVObject pair = ((AVObject) store.fetch().getList("customCates").get(0)).fetch();
        // Saving both goods leaves one customCates pair for 服装 that lists both detail categories.
        assertEquals(2, pair.getList("detailCate").size());
    }

    /** Goods in 服装 and its detail category at that index, whose banner file is gone from the cloud. */
    private static AVObject lostBanner(AVObject store, AVObject clothes, int detail) throws Exception {
        // An empty temporary file is enough for an upload.
        AVFile file = AVFile.withFile("banner.jpg", File.createTempFile("banner", ".jpg"));
        file.save();
        // Deleted right after saving, so the goods keep a reference to a file that is no longer in
        // the cloud.
        file.delete();
        AVObject goods = new AVObject("ECGoods");
        goods.put("store", store);
        goods.put("name", "旧衣");
        goods.put("goodsAddr", "广州");
        goods.put("goodsBanner", file);
        goods.put("mainCate", clothes);
        goods.put("detailCate", clothes.getList("detailCate").get(detail));
        goods.save();
        return goods;
    }

    /** 服装 (with 材质 and 产地 parameters) holding the detail categories T恤 and 衬衫. */
    private static AVObject categories() throws Exception {
        List<AVObject> details = new ArrayList<>();
        // Detail categories are left unsaved here and go into the main category's detailCate list.
        for (String name : new String[]{"T恤", "衬衫"}) {
            AVObject detail = new AVObject("ECDetailCate");
            detail.put("cateName", name);
            details.add(detail);
        }
        AVObject clothes = new AVObject("ECGoodsCate");
        clothes.put("cateName", "服装");
        clothes.put("goodType", 0);
        clothes.put("sort", 1);
        clothes.put("detailCate", details);
        // One parameter type, 材质, with the choices 棉 and 麻, stored as a list of maps under
        // specification.
        Map<String, Object> material = new HashMap<>();
        material.put("type", "材质");
        material.put("content", Arrays.asList("棉", "麻"));
        clothes.put("specification", Collections.singletonList(material));
        clothes.save();
        return clothes;
    }

    /**
     * Builds the map shape that the saved parameters list is compared with: content is one string,
     * not a list.
     */
    private static Map<String, Object> param(String type, String content) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("content", content);
        return map;
    }

    private static AddShopActivity open(Intent intent) throws InterruptedException {
        AddShopActivity add = Robolectric.buildActivity(AddShopActivity.class, intent).setup().get();
        // The screen hides its progress bar once loading ends. waitFor gives up after 10 s, so
        // open() returns even if the bar never goes.
        TestSupport.waitFor(() -> add.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return add;
    }

    private static void fill(AddShopActivity add, String name, String price, String sellPrice, String postPrice,
            String goodsNum, String address) {
        // ids and values are paired by index, so their orders must match.
        int[] ids = {R.id.mEditName, R.id.mOriginalPrice, R.id.mDiscountPrice, R.id.mEditFreight, R.id.mEditInventory, R.id.mEditLocal};
        String[] values = {name, price, sellPrice, postPrice, goodsNum, address};
        for (int i = 0; i < ids.length; i++) ((EditText) add.findViewById(ids[i])).setText(values[i]);
    }

    /** Picks the banner from the gallery: the result points at a JPEG on the device. */
    private static void banner(AddShopActivity add) throws Exception {
        add.findViewById(R.id.imageView).performClick();
        // Chooses the photo entry of the picture menu, which starts a gallery request.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/banner.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // An 80 by 60 JPEG at quality 90 is written where the gallery result will point.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Returns RESULT_OK with the file's URI, as a gallery pick would.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Opens the 添加商品详情 menu and taps one of its entries. */
    private static void story(AddShopActivity add, int entry) {
        // addStory opens a menu dialog; the entry id decides which child screen starts.
        add.findViewById(R.id.addStory).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }
}
