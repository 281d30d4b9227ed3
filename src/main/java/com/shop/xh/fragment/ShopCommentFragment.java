/*
 * Shows the comments for one item in a pull-to-refresh list, using the same frame setup and view
 * caching as the order list. updateData queries ECComment rows whose itemId equals the fragment's
 * "storeId" argument. It turns each row into a CommentModel with the author's name, avatar URL,
 * formatted time and text, then binds the list through CommentAdapter. The first load runs through
 * the frame's refresh handler shortly after the view is built, and a child result with request
 * code 200 and result code 400 starts another.
 */
package com.shop.xh.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.view.CircleImageView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopCommentFragment extends Fragment {
    /**
     * Built once and handed back by every onCreateView; onDestroyView detaches it so it can be
     * attached again.
     */
    private View rootView;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView listView;
    private ArrayList<CommentModel> mCommentModels;
    public Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
    private ArrayList<Integer> numbers;
    public Boolean     isShowCheckBox = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initView(inflater);
        }
        return rootView;
    }

    private void initView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_order, null);
        listView = (ListView) rootView.findViewById(R.id.rotate_header_grid_view);

        // The placeholder joins the list's grandparent and starts hidden; setEmptyView shows it
        // whenever the adapter has no rows.
        View empty = LayoutInflater.from(getActivity()).inflate(R.layout.empty_all, null);
        TextView textView = (TextView) empty.findViewById(R.id.emptyTip);
        textView.setText("暂无评论");

        empty.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) listView.getParent().getParent()).addView(empty, layoutParams);
        listView.setEmptyView(empty);

        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // Refresh starts only when the list is at its top; the header settings match the order
        // list, so a release past 1.2 times the header height starts updateData.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The first load uses autoRefresh, which calls onRefreshBegin and so updateData 100 ms
        // after the view is built.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
        setupViews(mPtrFrame);
    }

    // Hook for subclasses; does nothing by default.
    protected void setupViews(PtrClassicFrameLayout ptrFrame) {
    }

    /**
     * Reads the item id from the fragment arguments, not from the activity intent; the commenting
     * user and installation pointers are included so their fields can be read from the result
     * directly.
     */
    private void updateData() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("ECComment");
        query.whereEqualTo("itemId",getArguments().getString("storeId"));
        query.include("commentUser");
        query.include("installation");
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(final List<AVObject> avObjects, AVException avException) {
                // A new list on each result, so a refresh replaces the previous comments.
                mCommentModels = new ArrayList<CommentModel>();
                if (avException == null && avObjects != null && avObjects.size() > 0) {
                       for (AVObject avObject : avObjects) {
                           // Null entries are skipped. A comment with no linked user is shown
                           // under the fixed anonymous name, and a user without an avatar file
                           // leaves logoPath null, which the adapter turns into a grey circle.
                           if(avObject != null){
                               CommentModel cModel = new CommentModel();
                               if(avObject.getAVObject("commentUser") != null){
                                   cModel.setName(avObject.getAVObject("commentUser").getString("nickName"));
                                   if(avObject.getAVObject("commentUser").getAVFile("avatar")!= null){
                                       cModel.setLogoPath(avObject.getAVObject("commentUser").getAVFile("avatar").getUrl());
                                   }
                               }else{
                                   cModel.setName("匿名用户");
                               }

                               // createdAt is formatted once here, so rows only display a ready
                               // string.
                               cModel.setTime(StringUtils.getTimeString(avObject.getCreatedAt()));
                               cModel.setContent(avObject.getString("content"));
                               mCommentModels.add(cModel);
                           }

                       }
                    // The adapter is bound before the header closes, so the new rows are in place
                    // when the spinner goes away.
                    listView.setAdapter(new CommentAdapter(getActivity(), mCommentModels));
                    mPtrFrame.refreshComplete();


                } else {
                    // An empty result still binds an adapter over the empty list so the
                    // placeholder appears; on an error the old rows stay and a toast shows the
                    // message.
                    mPtrFrame.refreshComplete();
                    if (avException != null) {
                        MainUtils.showToast(getActivity(), avException.getLocalizedMessage());
                    }

                    if (avException == null) {
                        listView.setAdapter(new CommentAdapter(getActivity(), mCommentModels));
                    }
                }
            }
        });
    }

    /**
     * Reuses recycled rows through ViewHolder, so every field of a reused row, the avatar
     * included, must be set again for each position.
     */
    private class CommentAdapter extends TedoBaseAdapter<CommentModel> {

        public CommentAdapter(Context context, List aList) {
            super(context, aList);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated and its four views looked up only when no recycled view is passed
            // in; later calls read them back from the tag.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = mInflate.inflate(R.layout.item_shop_comment, null);
                viewHolder.commentContent = (TextView)convertView.findViewById(R.id.commentContent);
                viewHolder.commentTime = (TextView)convertView.findViewById(R.id.commentTime);
                viewHolder.commentName = (TextView)convertView.findViewById(R.id.commentName);
                viewHolder.commentLogo = (CircleImageView)convertView.findViewById(R.id.commentLogo);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            CommentModel model = list.get(position);
            viewHolder.commentContent.setText(model.getContent());
            viewHolder.commentTime.setText(model.getTime());
            viewHolder.commentName.setText(model.getName());
            // The avatar is only loaded when a non-empty path exists; else a reused row gets back the
            // layout's grey circle, and a load still running for its earlier comment is dropped.
            if(model.getLogoPath() != null && !TextUtils.isEmpty(model.getLogoPath())){
                MainUtils.showImage(viewHolder.commentLogo,model.getLogoPath(),true);
            }else{
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.commentLogo);
                viewHolder.commentLogo.setImageDrawable(new ColorDrawable(Color.parseColor("#dddddd")));
            }
            return convertView;
        }
    }

    /**
     * Holds the four views of one comment row so findViewById runs once per inflated row rather
     * than on every bind.
     */
    private static class ViewHolder {
        public CircleImageView commentLogo;
        public TextView commentName;
        public TextView commentTime;
        public TextView commentContent;
    }

    /**
     * Plain holder for one row's display values: time is already formatted, and logoPath stays
     * null when the author has no avatar.
     */
    private class CommentModel{
        private String name;
        private String content;
        private String time;
        private String logoPath;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getLogoPath() {
            return logoPath;
        }

        public void setLogoPath(String logoPath) {
            this.logoPath = logoPath;
        }
    }


    @Override
    public void onDestroyView() {
        // rootView is reused by onCreateView, so it is removed from its container here to leave it
        // with no parent before the next attach.
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for request code 200 with result code 400, posted 100 ms later and skipped
        // when the view was never built.
        if (requestCode == 200 && resultCode == 400) {
            if (mPtrFrame != null) {
                mPtrFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPtrFrame.autoRefresh();
                    }
                }, 100);
            }
        }
    }
}
