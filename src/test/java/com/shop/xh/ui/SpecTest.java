/*
 * Follows a goods spec through the screens it passes: AddShopActivity, AddSpecActivity,
 * SelectSpecActivity, ListSpecActivity and, for one option, SetSpecActivity. Robolectric does not
 * launch started activities, so each step takes the Intent from getNextStartedActivity and builds
 * the next activity from it. Results are later handed back with receiveResult from the last screen
 * to the first. Saved options are read from "ECSpecificationOption" and goods from "ECGoods" with
 * their "specifications" pointers. The helpers seed a saved goods, draw adapter rows outside
 * layout, and type a row's stock and price change.
 */
package com.shop.xh.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.model.SpecSetModel;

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
import java.util.List;

import static com.shop.xh.TestSupport.clickText;
import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Goods specs, from the category's presets to the options saved with the goods. */
@RunWith(RobolectricTestRunner.class)
public class SpecTest {

    /**
     * Runs the full edit flow on existing goods and checks that the chosen options become
     * "ECSpecificationOption" records linked from the goods in list order.
     */
    @Test
    public void chosenOptionsAreSavedAndTheGoodsKeepTheirSpecs() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVObject goods = goods(store);
        AddShopActivity add = Robolectric.buildActivity(AddShopActivity.class,
                new Intent().putExtra("storeId", store.getObjectId()).putExtra("objectId", goods.getObjectId())).setup().get();
        TestSupport.waitFor(() -> add.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        add.findViewById(R.id.mshopaddxinxi).performClick();
        Intent toSpecs = shadowOf(add).getNextStartedActivity();
        AddSpecActivity specs = Robolectric.buildActivity(AddSpecActivity.class, toSpecs).setup().get();
        ListView list = (ListView) specs.findViewById(R.id.listSpec);
        // The spec list starts with "颜色" and "尺码", even though the seeded goods have an empty
        // "parameters" list.
        assertEquals(Arrays.asList("颜色", "尺码"), specNames(list));

        specs.findViewById(R.id.addSpec).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        // An empty name toasts "不能为空" and keeps the dialog open. A valid name is then appended at
        // the end of the list.
        write.findViewById(R.id.mCommit).performClick();
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isShowing());
        ((EditText) write.findViewById(R.id.mEditSpec)).setText("材质");
        write.findViewById(R.id.mCommit).performClick();
        assertEquals(Arrays.asList("颜色", "尺码", "材质"), specNames(list));
        // Row 1 is "尺码". A long press plus the positive button removes it, so "颜色" and "材质"
        // remain.
        row(list, 1).findViewById(R.id.linearLayout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("颜色", "材质"), specNames(list));

        // Opens option selection for "颜色", the spec at row 0.
        row(list, 0).findViewById(R.id.addDetail).performClick();
        Intent toSelect = shadowOf(specs).getNextStartedActivity();
        SelectSpecActivity select = Robolectric.buildActivity(SelectSpecActivity.class, toSelect).setup().get();
        ListView options = (ListView) select.findViewById(R.id.listView);
        // Options at positions 0 and 2 are ticked; the saved names show they are "黑色" and "红色".
        options.getChildAt(0).findViewById(R.id.checkOne).performClick();
        options.getChildAt(2).findViewById(R.id.checkOne).performClick();
        clickText(select, "下一步");
        Intent toList = shadowOf(select).getNextStartedActivity();
        ListSpecActivity prices = Robolectric.buildActivity(ListSpecActivity.class, toList).setup().get();
        ViewGroup rows = (ViewGroup) prices.findViewById(R.id.linearSpec);
        // ListSpecActivity builds one row per ticked option in the background, so the test waits
        // for both rows.
        TestSupport.waitFor(() -> rows.getChildCount() == 2);
        // The row shows the goods' sellPrice of 59.0, the price the option changes relative to.
        assertEquals("59.0", ((TextView) rows.getChildAt(0).findViewById(R.id.textPrice)).getText().toString());
        setRow(rows.getChildAt(0), "5", "10");
        setRow(rows.getChildAt(1), "3", "2");
        // Pressing mTextReduce on row 1 makes its change negative, so "2" is saved as -2.0 while
        // row 0 keeps +10.0.
        rows.getChildAt(1).findViewById(R.id.mTextReduce).performClick();
        clickText(prices, "完成");
        TestSupport.waitFor(prices::isFinishing);
        assertEquals(400, shadowOf(prices).getResultCode());
        List<AVObject> saved = new AVQuery<>("ECSpecificationOption").find();
        assertEquals(2, saved.size());
        for (int i = 0; i < 2; i++) {
            AVObject option = saved.get(i);
            // Saved records follow row order: goodsNum is stored as the int typed (5, 3) and
            // priceChange as a double with its sign.
            assertEquals(Arrays.asList(new String[]{"黑色", "红色"}[i], i == 0 ? 5 : 3, i == 0 ? 10.0 : -2.0),
                    Arrays.asList(option.getString("name"), option.get("goodsNum"), option.get("priceChange")));
        }

        // Results are passed back from the innermost screen outward, the way a device would
        // deliver them.
        shadowOf(select).receiveResult(toList, shadowOf(prices).getResultCode(), shadowOf(prices).getResultIntent());
        shadowOf(specs).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Once options come back, "颜色" moves after "材质": the spec that received options is listed
        // last.
        assertEquals(Arrays.asList("材质", "颜色"), specNames(list));
        // The second row now holds one button per chosen option, in selection order, so the second
        // button reads "红色".
        ViewGroup buttons = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.linearDetail);
        assertEquals(2, buttons.getChildCount());
        assertEquals("红色", ((TextView) buttons.getChildAt(1)).getText().toString());
        clickText(specs, "完成");
        shadowOf(add).receiveResult(toSpecs, shadowOf(specs).getResultCode(), shadowOf(specs).getResultIntent());
        clickText(add, "完成");
        TestSupport.waitFor(add::isFinishing);
        AVQuery<AVObject> query = new AVQuery<>("ECGoods");
        query.include("specifications");
        // include() resolves the pointers, so each specification's "name" and "options" can be
        // read without another fetch.
        List<AVObject> specifications = query.find().get(0).getList("specifications");
        assertEquals(Arrays.asList("材质", "颜色"), Arrays.asList(specifications.get(0).getString("name"), specifications.get(1).getString("name")));
        // A spec with no chosen options is still saved, with an empty options list rather than no
        // field.
        assertEquals(Collections.emptyList(), specifications.get(0).getList("options"));
        List<AVObject> chosen = specifications.get(1).getList("options");
        assertEquals(Arrays.asList(saved.get(0).getObjectId(), saved.get(1).getObjectId()),
                Arrays.asList(chosen.get(0).getObjectId(), chosen.get(1).getObjectId()));
    }

    /**
     * Opens AddSpecActivity straight from a model whose only option already has an objectId.
     * Editing it through SetSpecActivity must update that record instead of creating another.
     */
    @Test
    public void setSpecShowsASavedOptionAndSavesItWithItsSign() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        AVObject black = new AVObject("ECSpecificationOption");
        black.put("name", "黑色");
        black.put("goodsNum", 10);
        black.put("priceChange", -3.5);
        black.save();
        SpecSetModel color = new SpecSetModel();
        color.setSpec("颜色");
        // DetailSpec is an inner class, so it is created through an existing SpecSetModel
        // instance.
        SpecSetModel.DetailSpec detail = color.new DetailSpec();
        detail.setSpecName("黑色");
        detail.setObjectId(black.getObjectId());
        color.getDetailList().add(detail);
        Intent start = new Intent().putExtra("model", new ArrayList<>(Collections.singletonList(color)))
                .putExtra("price", "59.0").putExtra("mainCate", "服装");
        AddSpecActivity specs = Robolectric.buildActivity(AddSpecActivity.class, start).setup().get();
        ListView list = (ListView) specs.findViewById(R.id.listSpec);
        ((ViewGroup) row(list, 0).findViewById(R.id.linearDetail)).getChildAt(0).performClick();
        Intent toSet = shadowOf(specs).getNextStartedActivity();
        SetSpecActivity set = Robolectric.buildActivity(SetSpecActivity.class, toSet).setup().get();
        TestSupport.idle();
        // Stock is shown as "10.0", although 10 was stored as an int. The -3.5 change is shown
        // without its sign as "3.5", with the sign carried by the reduce control.
        assertEquals(Arrays.asList("黑色", "59.0", "10.0", "3.5"), Arrays.asList(text(set, R.id.mTextSpec),
                text(set, R.id.price), text(set, R.id.saveNum), text(set, R.id.changePrice)));
        // White text on mTextReduce marks the reduce control as active for a negative saved
        // change.
        assertEquals(Color.WHITE, ((TextView) set.findViewById(R.id.mTextReduce)).getCurrentTextColor());

        ((EditText) set.findViewById(R.id.changePrice)).setText("4");
        clickText(set, "完成");
        TestSupport.idle();
        assertEquals(400, shadowOf(set).getResultCode());
        String id = shadowOf(set).getResultIntent().getStringExtra("objectId");
        // The returned objectId is the existing record's, so the save updated it.
        assertEquals(black.getObjectId(), id);
        AVObject option = AVObject.createWithoutData("ECSpecificationOption", id).fetch();
        assertEquals(Arrays.asList("黑色", 10.0, -4.0), Arrays.asList(option.getString("name"), option.get("goodsNum"), option.get("priceChange")));
        shadowOf(specs).receiveResult(toSet, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        clickText(specs, "完成");
        ArrayList<?> model = (ArrayList<?>) shadowOf(specs).getResultIntent().getSerializableExtra("model");
        // After the result is received, the model returned by AddSpecActivity carries the option's
        // objectId.
        assertEquals(id, ((SpecSetModel) model.get(0)).getDetailList().get(0).getObjectId());
    }

    /**
     * The DetailSpec has no objectId, so finishing creates a new option, which is the only record
     * in the class.
     */
    @Test
    public void setSpecSavesALonePointAsNoChange() throws Exception {
        SpecSetModel.DetailSpec white = new SpecSetModel().new DetailSpec();
        white.setSpecName("白色");
        SetSpecActivity set = Robolectric.buildActivity(SetSpecActivity.class,
                new Intent().putExtra("data", white).putExtra("price", "59.0")).setup().get();
        TestSupport.type(set, R.id.changePrice, ".");
        clickText(set, "完成");
        TestSupport.idle();
        // A change field holding only "." is stored as Integer 0. The comparison boxes 0 as an
        // Integer, so a stored 0.0 would fail it.
        assertEquals(0, new AVQuery<>("ECSpecificationOption").find().get(0).get("priceChange"));
    }

    /**
     * Opens ListSpecActivity for two options, the first already deleted, and checks that both rows
     * still appear. It then deletes the second and checks that finishing reports the save failure
     * and keeps the screen open.
     */
    @Test
    public void listSpecKeepsRowsOfLostOptionsAndSaysWhenASaveFails() throws Exception {
        SpecSetModel color = new SpecSetModel();
        List<AVObject> options = new ArrayList<>();
        for (String name : new String[]{"黑色", "红色"}) {
            AVObject option = new AVObject("ECSpecificationOption");
            option.put("name", name);
            option.save();
            options.add(option);
            SpecSetModel.SelectSpec select = color.new SelectSpec();
            select.setSpecName(name);
            select.setObjectId(option.getObjectId());
            color.addSelectSpec(select);
        }
        // Deleting before the activity starts checks that a row is still drawn from the model's
        // name when its record is gone.
        options.get(0).delete();
        ListSpecActivity prices = Robolectric.buildActivity(ListSpecActivity.class,
                new Intent().putExtra("data", color).putExtra("price", "59.0")).setup().get();
        ViewGroup rows = (ViewGroup) prices.findViewById(R.id.linearSpec);
        TestSupport.waitFor(() -> rows.getChildCount() > 0);
        assertEquals(Arrays.asList("黑色", "红色"), Arrays.asList(text(rows.getChildAt(0), R.id.mTextSpec), text(rows.getChildAt(1), R.id.mTextSpec)));

        // The image control opens a dialog whose photo entry starts another activity. Returning
        // RESULT_CANCELED with no data must leave the row as it was.
        rows.getChildAt(0).findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        shadowOf(prices).receiveResult(shadowOf(prices).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        options.get(1).delete();
        clickText(prices, "完成");
        // Saving runs in the background, so the test waits for the toast before reading it.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the failure's message, and the activity must not finish.
        assertEquals("Object is not found.", ShadowToast.getTextOfLatestToast());
        assertFalse(prices.isFinishing());
    }

    /** Goods of the category 服装 as AddShopActivity saved them, to be edited. */
    private static AVObject goods(AVObject store) throws Exception {
        // The category has one detail category and no "specification" list, and the goods point at
        // both.
        AVObject detail = new AVObject("ECDetailCate");
        detail.put("cateName", "T恤");
        AVObject clothes = new AVObject("ECGoodsCate");
        clothes.put("cateName", "服装");
        clothes.put("detailCate", Collections.singletonList(detail));
        clothes.save();
        // AVFile.withFile throws FileNotFoundException unless the file exists, so a three-byte
        // file is written first.
        File file = new File(Environment.getExternalStorageDirectory(), "banner.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        AVObject goods = new AVObject("ECGoods");
        goods.put("store", store);
        goods.put("name", "T恤");
        goods.put("price", 99.0);
        // sellPrice 59.0 is the price later shown on option rows, not price 99.0.
        goods.put("sellPrice", 59.0);
        goods.put("postPrice", 10.0);
        goods.put("goodsNum", 100.0);
        goods.put("goodsAddr", "广州");
        goods.put("goodsBanner", AVFile.withFile("banner.jpg", file));
        goods.put("mainCate", clothes);
        goods.put("detailCate", detail);
        goods.put("parameters", new ArrayList<>());
        goods.put("status", 1);
        goods.save();
        return goods;
    }

    /**
     * Builds a fresh view from the adapter with no view to reuse, so rows can be read even though
     * the ListView has not laid out any children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns each adapter row's mTextSpec label in adapter order; the adapter count decides how
     * many rows are read.
     */
    private static List<String> specNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.mTextSpec)).getText().toString());
        }
        return names;
    }

    /** Rows are inflated with the application's context, so their fields carry their own text colour. */
    private static void setRow(View row, String stock, String change) {
        // The two arrays pair up by index: stock goes to saveNum and the price change to
        // changePrice.
        int[] ids = {R.id.saveNum, R.id.changePrice};
        String[] values = {stock, change};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) row.findViewById(ids[i]);
            field.setText(values[i]);
            // After typing, each field must show the normal font colour, not the hint colour.
            assertEquals(row.getResources().getColor(R.color.fontcolor), field.getCurrentTextColor());
        }
    }
}
