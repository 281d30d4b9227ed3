/*
 * Drives SpecDetailActivity under Robolectric against saved "ECGoodsCate" records, whose
 * "specification" list holds maps of a type and a content list. Each test starts the activity with
 * a "cateName" extra and sometimes a "data" list of SpecModel. It then lets the background query
 * finish with TestSupport.idle() and reads the R.id.linearSpec rows as "type content" strings
 * through rows(). The first test adds, hints, deletes and finishes rows. The second shows that
 * passed data replaces the category's list. The third shows that a spec with string content gives
 * no row, and that no rows give no picture.
 */
package com.shop.xh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.common.ConstValue;
import com.shop.xh.model.SpecModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.shop.xh.TestSupport.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Goods parameters, edited as rows and handed back as a picture and a list. */
@RunWith(RobolectricTestRunner.class)
public class SpecDetailActivityTest {

    /**
     * Covers the whole edit cycle: load the category's specs, add a row through the dialog, fill
     * it, delete one row, then finish and read back both the picture file and the list.
     */
    @Test
    public void categoryRowsAreEditedAndDrawnToAPicture() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        AVObject clothes = new AVObject("ECGoodsCate");
        clothes.put("cateName", "服装");
        // The content lists have two entries and one entry, so the first row shows the join: "棉"
        // and "麻" become "棉/麻".
        clothes.put("specification", Arrays.asList(spec("材质", "棉", "麻"), spec("产地", "中国")));
        clothes.save();
        SpecDetailActivity params = Robolectric.buildActivity(SpecDetailActivity.class,
                new Intent().putExtra("cateName", "服装").putExtra("data", (ArrayList<SpecModel>) null)).setup().get();
        // The category is read in the background; without this wait the row container would still
        // be empty.
        TestSupport.idle();
        ViewGroup rows = (ViewGroup) params.findViewById(R.id.linearSpec);
        assertEquals(Arrays.asList("材质 棉/麻", "产地 中国"), rows(rows));

        params.findViewById(R.id.addSpec).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        // Committing with an empty field must toast "不能为空" and leave the dialog open, so the next
        // commit uses the same dialog.
        write.findViewById(R.id.mCommit).performClick();
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isShowing());
        ((EditText) write.findViewById(R.id.mEditSpec)).setText("季节");
        write.findViewById(R.id.mCommit).performClick();
        // The new row is appended after the two loaded rows, at index 2, with the typed name and
        // an empty content field.
        EditText season = (EditText) rows.getChildAt(2).findViewById(R.id.mEditSpec);
        // An empty content field shows the hint colour, and it switches to the normal font colour
        // once text is typed.
        assertEquals(params.getResources().getColor(R.color.fontcolorhint), season.getCurrentHintTextColor());
        season.setText("四季");
        assertEquals(params.getResources().getColor(R.color.fontcolor), season.getCurrentTextColor());
        // A long press on row 1 ("产地") asks for confirmation, and the positive button removes it.
        // The idle lets the removal show before the rows are read.
        rows.getChildAt(1).findViewById(R.id.longPress).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("材质 棉/麻", "季节 四季"), rows(rows));

        clickText(params, "完成");
        // A finish gives result code 400. The "data" extra is only a file name, resolved under
        // ConstValue.getRoot() + "crash/", and it must name a PNG that decodes with a positive
        // height.
        assertEquals(400, shadowOf(params).getResultCode());
        Intent result = shadowOf(params).getResultIntent();
        File picture = new File(ConstValue.getRoot() + "crash/" + result.getStringExtra("data"));
        assertTrue(picture.getName().endsWith(".png"));
        assertTrue(BitmapFactory.decodeFile(picture.getPath()).getHeight() > 0);
        List<String> returned = new ArrayList<>();
        // The returned SpecModel list keeps row order and the edited values, and list content
        // comes back joined ("棉/麻").
        for (Object o : (List<?>) result.getSerializableExtra("specModel")) {
            returned.add(((SpecModel) o).getType() + " " + ((SpecModel) o).getContent());
        }
        assertEquals(Arrays.asList("材质 棉/麻", "季节 四季"), returned);
    }

    /**
     * The category offers "材质 棉", yet only the passed "产地 中国" row appears, so a non-empty "data"
     * list wins over the category's list.
     */
    @Test
    public void passedParametersAreShownInsteadOfTheCategorys() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        AVObject clothes = new AVObject("ECGoodsCate");
        clothes.put("cateName", "服装");
        clothes.put("specification", Collections.singletonList(spec("材质", "棉")));
        clothes.save();
        SpecModel origin = new SpecModel();
        origin.setType("产地");
        origin.setContent("中国");
        SpecDetailActivity params = Robolectric.buildActivity(SpecDetailActivity.class, new Intent().putExtra("cateName", "服装")
                .putExtra("data", new ArrayList<>(Collections.singletonList(origin)))).setup().get();
        TestSupport.idle();
        assertEquals(Collections.singletonList("产地 中国"), rows((ViewGroup) params.findViewById(R.id.linearSpec)));
    }

    /**
     * The spec's content is a plain String, not a list, and the activity skips it rather than
     * showing a row. No "data" extra is passed at all here.
     */
    @Test
    public void anUnreadableParameterIsSkippedAndNoRowsGiveNoPicture() throws Exception {
        Map<String, Object> season = new HashMap<>();
        season.put("type", "季节");
        season.put("content", "四季");
        AVObject clothes = new AVObject("ECGoodsCate");
        clothes.put("cateName", "服装");
        clothes.put("specification", Collections.singletonList(season));
        clothes.save();
        SpecDetailActivity params = Robolectric.buildActivity(SpecDetailActivity.class,
                new Intent().putExtra("cateName", "服装")).setup().get();
        TestSupport.idle();
        assertEquals(0, ((ViewGroup) params.findViewById(R.id.linearSpec)).getChildCount());
        clickText(params, "完成");
        Intent result = shadowOf(params).getResultIntent();
        // With zero rows, finishing writes no picture, so "data" is null and "specModel" is an
        // empty list rather than null.
        assertEquals(Arrays.asList(null, Collections.emptyList()), Arrays.asList(result.getStringExtra("data"), result.getSerializableExtra("specModel")));
    }

    /**
     * Builds one entry in the shape the category stores: a "type" string and a "content" list of
     * any length.
     */
    private static Map<String, Object> spec(String type, String... content) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("content", Arrays.asList(content));
        return map;
    }

    /**
     * Reads each child of the container as its name label plus a space plus its content field.
     * This is the same format the returned SpecModel list is compared in.
     */
    private static List<String> rows(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.mTextSpec)).getText() + " " + ((TextView) row.findViewById(R.id.mEditSpec)).getText());
        }
        return texts;
    }
}
