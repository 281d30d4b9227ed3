/*
 * Lets the user reorder a list of story items, each holding either text or an image, and hand the
 * new order back. The StoryModel list arrives under the "imagesPath" extra and is copied row by
 * row into a MatrixCursor with columns _id, text, image and objectId. That cursor feeds a
 * drag-sortable list whose adapter shows either the text or the image for each row. On confirm the
 * rows are read back in the list's current order, rebuilt as StoryModel objects and returned under
 * the same extra.
 */
package com.shop.xh.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.shop.xh.R;
import com.shop.xh.model.StoryModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;

public class EditStoryActivity extends BaseActivity {

	private DragSortListView dslv;
	private ArrayList<StoryModel> storyList;
	private SimpleDragSortCursorAdapter adapter;
	private TitleRelativeLayout titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acticity_splash);

		dslv = (DragSortListView) findViewById(android.R.id.list);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        titleBar.setText("编辑详情");
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.addTextView("确定",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<StoryModel> pathList = new ArrayList<StoryModel>();

                // Walks the rows in displayed order, so any drag moves are reflected; getItem(i)
                // returns the adapter's cursor placed on that row, and it is a MatrixCursor
                // because that is what changeCursor installed.
                for(int i = 0; i < adapter.getCount(); i ++){
                    StoryModel model = new StoryModel();
                    MatrixCursor obj = (MatrixCursor) adapter.getItem(i);
                    // Empty text marks an image row, matching how rows are filled below, where the
                    // unused field is stored as an empty string.
                    if (!TextUtils.isEmpty(obj.getString(obj.getColumnIndex("text"))))
                        model.setText(obj.getString(obj.getColumnIndex("text")));
                     else
                        model.setImage(obj.getString(obj.getColumnIndex("image")));

                    // Items that arrived without an objectId were stored with an empty string, so
                    // they go back with no objectId set.
                    if (!TextUtils.isEmpty(obj.getString(obj.getColumnIndex("objectId"))))
                        model.setObjectId(obj.getString(obj.getColumnIndex("objectId")));

                    pathList.add(model);
                }
                Intent intent = new Intent();
                intent.putExtra("imagesPath", pathList);
                // The caller must test for result code 200 rather than RESULT_OK.
                setResult(200, intent);
                finish();
            }
        });

		// The launching intent must carry extras holding an ArrayList of StoryModel under this
		// key; the cast is unchecked.
		storyList = (ArrayList<StoryModel>) getIntent().getExtras().get("imagesPath");

		String[] from = new String[] { "text", "image" };

		int[] to = new int[] { R.id.text, R.id.image };

		// Created with no cursor; the real one is built from storyList and installed below.
		adapter =  new MAdapter(this, R.layout.list_item_click_remove, null, from, to, 0);
		dslv.setAdapter(adapter);

		// the adapter was created with a null cursor; fill one from the list
		String[] columns = new String[]{"_id", "text", "image", "objectId"};
		// CursorAdapter needs an _id column, so the list index is used. A text item "hi" with
		// objectId "a1" followed by a local image with no objectId become rows {0, "hi", "", "a1"}
		// and {1, "", path, ""}.
		MatrixCursor cursor = new MatrixCursor(columns);
		for(int i = 0; i < storyList.size(); i ++){
			StoryModel model = storyList.get(i);
			if (!TextUtils.isEmpty(model.getText())){
				if (!TextUtils.isEmpty(model.getObjectId()))
					cursor.addRow(new Object[]{i, model.getText(), "", model.getObjectId()});
				else
					cursor.addRow(new Object[]{i, model.getText(), "", ""});
			}else{
				if (!TextUtils.isEmpty(model.getObjectId()))
					cursor.addRow(new Object[]{i, "", model.getImage(), model.getObjectId()});
				else
					cursor.addRow(new Object[]{i, "", model.getImage(), ""});
			}
		}

		adapter.changeCursor(cursor);

	}

	private class MAdapter extends SimpleDragSortCursorAdapter {

		private Context mContext;

		public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView moves the cursor to the row being bound, so the getCursor() reads
			// below see this row's values.
			View v = super.getView(position, convertView, parent);

			ImageView image = (ImageView) v.findViewById(R.id.image);
			TextView text = (TextView) v.findViewById(R.id.text);
			if (!TextUtils.isEmpty(getCursor().getString(getCursor().getColumnIndex("text")))){
				text.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				text.setText(getCursor().getString(getCursor().getColumnIndex("text")));
			}else{
				image.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
				String path = getCursor().getString(getCursor().getColumnIndex("image"));
				if (path.startsWith("http://") || path.startsWith("https://")){
					MainUtils.showImage(image, path, false);
				}else
					MainUtils.showFileImage(image, path, false);
			}


			return v;
		}

	}

	;
}
