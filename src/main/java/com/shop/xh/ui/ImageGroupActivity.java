/*
 * Queries MediaStore for every external image path, buckets the paths by parent folder name, and
 * lists one row per folder showing its first image and its count. Tapping a row passes that
 * folder's paths to ShowImageActivity as "data". When ShowImageActivity returns code 200 with
 * data, its "list" extra is forwarded to this screen's caller and the screen closes. names and
 * groups are parallel lists, filled once in onCreate before the adapter is attached.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the folders holding the device's images. A folder opens ShowImageActivity; its chosen
 * paths come back to the caller as "list" with result code 400.
 */
public class ImageGroupActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise ShowImageActivity's reply.
     */
    private static final int SHOW_IMAGE = 1;
    private TitleRelativeLayout titleBar;
    private ListView groupList;
    /**
     * Folder names, aligned index for index with groups.
     */
    private List<String> names = new ArrayList<>();
    private List<ArrayList<String>> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_group);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        groupList = (ListView) findViewById(R.id.groupList);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs before setAdapter so the first layout already sees filled lists.
        // ContentResolver.query is synchronous, so the scan runs on the UI thread.
        loadGroups();
        groupList.setAdapter(new GroupAdapter());
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(ImageGroupActivity.this, ShowImageActivity.class);
                // Sends the whole folder's path list. Row positions match groups because the
                // adapter is backed by that list.
                intent.putStringArrayListExtra("data", groups.get(position));
                startActivityForResult(intent, SHOW_IMAGE);
            }
        });
    }

    // Groups the image paths by their parent folder, in the order the provider returns them.
    private void loadGroups() {
        // Keyed by the folder's name only, not its full path. For example, /a/Camera/x.jpg and
        // /b/Camera/y.jpg both land under Camera.
        LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // A null cursor leaves both lists empty, and the screen shows no rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is DATA, the only column in the projection.
                String path = cursor.getString(0);
                String folder = new File(path).getParentFile().getName();
                if (!map.containsKey(folder)) map.put(folder, new ArrayList<String>());
                map.get(folder).add(path);
            }
            cursor.close();
        }
        // keySet and values iterate in the same order, which keeps names and groups aligned.
        names.addAll(map.keySet());
        groups.addAll(map.values());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as backing out of ShowImageActivity, leaves this screen open.
        if (requestCode == SHOW_IMAGE && resultCode == 200 && data != null) {
            Intent intent = new Intent();
            intent.putExtra("list", data.getStringArrayListExtra("list"));
            setResult(400, intent);
            finish();
        }
    }

    private class GroupAdapter extends TedoBaseAdapter<ArrayList<String>> {
        GroupAdapter() {
            // Backed by groups directly, so getCount is the number of folders.
            super(ImageGroupActivity.this, groups);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflate.inflate(R.layout.item_image_group, parent, false);
            }
            ImageView groupImage = (ImageView) convertView.findViewById(R.id.groupImage);
            TextView groupName = (TextView) convertView.findViewById(R.id.groupName);
            // A folder named Camera holding 12 images shows Camera（12）.
            groupName.setText(names.get(position) + "（" + groups.get(position).size() + "）");
            // get(0) always exists, because a folder entry is created only at the moment a path is
            // added to it.
            MainUtils.showFileImage(groupImage, groups.get(position).get(0), false);
            return convertView;
        }
    }
}
