/*
 * Shows a store's goods in a pull-to-refresh list, each goods followed by its comments. The
 * fragment's view is inflated once and cached in rootView, and setup schedules an automatic first
 * refresh. Each refresh runs updateData: a background query for the store's goods, then an
 * AsyncTask that, for each goods, blocks on a comment query and builds GoodsModel and CommentModel
 * objects. On success a new GoodsAdapter over the fresh list is set, and its getItemView builds
 * one vertical row per goods: a header, then one view per comment. A matching activity result
 * starts the same refresh again.
 */
package com.shop.xh.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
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

/**
 * 店铺商品评论列表，具备下拉刷新控件
 *
 */
public class GoodsCommentFragment extends Fragment {

    /**
     * Assigned in initView; onActivityResult checks it for null so that a result delivered before
     * initView has run does nothing.
     */
    private PtrClassicFrameLayout mPtrFrame;
    private ListView listView;

    private ArrayList<Integer> numbers;

    /**
     * GoodsModel集合
     */
    private ArrayList<GoodsModel> mGoodsModels;

    /**
     * rootView用于缓存
     */
    private View rootView;

    public Map<String, Boolean> selectMap = new HashMap<String, Boolean>();

    public Boolean isShowCheckBox = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives onDestroyView, so initView and its automatic first refresh run only
        // for the first view; later calls return the cached view, which onDestroyView has detached
        // from its old parent.
        if (rootView == null) {
            initView(inflater);
        }
        return rootView;
    }


    private void initView(LayoutInflater inflater) {
        // Inflated with no parent, so layout attributes on the layout's root element are ignored.
        rootView = inflater.inflate(R.layout.fragment_order, null);
        listView = (ListView) rootView.findViewById(R.id.rotate_header_grid_view);
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_all, null);
        TextView emptyTip = (TextView) emptyView.findViewById(R.id.emptyTip);
        emptyTip.setText("暂无评论");
        emptyView.setVisibility(View.GONE);
        // A ListView, like any AdapterView, rejects addView, so the empty view goes into the
        // list's grandparent and fills it; the list must sit two levels inside a ViewGroup for the
        // cast to hold.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) listView.getParent().getParent()).addView(emptyView, params);
        // From here the ListView shows the empty view and hides itself whenever its adapter is
        // missing or empty.
        listView.setEmptyView(emptyView);
        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // A refresh started by the user's pull or by autoRefresh ends in updateData, which must
        // call refreshComplete on every path, because the header is kept open until then.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                //更新数据
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull may start only when the library's default check finds that the content
                // can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // Finger travel is divided by the resistance, and a refresh needs the header pulled to 1.2
        // times its height: a 100 px header needs 120 px of header, about 204 px of finger
        // movement. Refresh starts on release, not when the threshold is reached.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The 100 ms delay makes autoRefresh run from the message queue after onCreateView has
        // returned, rather than inside it.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);

        // Called after every setting above, so a subclass override can change any of them.
        setupViews(mPtrFrame);
    }

    /**
     * 供子类对刷新控件做额外设置
     *
     * @param ptrFrame
     */
    protected void setupViews(PtrClassicFrameLayout ptrFrame) {
    }

    private void updateData() {

        //获取店铺商品数据
        AVQuery<AVObject> query = new AVQuery<AVObject>("ECGoods");
        // getArguments() must return a bundle, or this line throws a NullPointerException; goods
        // are matched by a pointer to the ECStore object with the given storeId.
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", getArguments().getString("storeId")));
        query.include("commentUser");
        query.include("installation");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                // A new list is created on each refresh and filled before any adapter receives it.
                mGoodsModels = new ArrayList<GoodsModel>();

                // On error, a toast is shown and the old adapter stays; if the list is missing or
                // empty, an adapter over no goods is set; otherwise an AsyncTask builds the
                // models.
                if (e == null && list != null && list.size() > 0) {

                    // The comment queries below call the blocking find(), so they run on the
                    // AsyncTask's background thread, one after another: a store with 5 goods costs
                    // the goods query plus 5 comment queries in sequence.
                    new AsyncTask<Void, Void, Exception>() {

                        @Override
                        protected Exception doInBackground(Void... params) {
                            // Shadows the callback's e; it stays null unless a comment query
                            // fails, and becomes the result handed to onPostExecute.
                            Exception e = null;
                            for (AVObject goodsObject : list) {

                                if (goodsObject == null) {
                                    continue;
                                }

                                //提取商品的数据
                                GoodsModel goodsModel = new GoodsModel();

                                // Left null when there is no banner file, and the adapter then
                                // loads no image.
                                if (goodsObject.getAVFile("goodsBanner") != null) {
                                    goodsModel.setGoodsBanner(goodsObject.getAVFile("goodsBanner").getUrl());
                                }

                                goodsModel.setName(goodsObject.getString("name"));

                                // A goodsNum of 3 gives "共 3 件商品"; the price becomes "￥" followed
                                // by the text that StringUtils.setDoublePrice returns.
                                goodsModel.setGoodsNum("共 " + goodsObject.getInt("goodsNum") + " 件商品");
                                goodsModel.setSellPrice("￥" + StringUtils.setDoublePrice(goodsObject.getDouble("sellPrice")));
                                //获取当前的评论信息
                                AVQuery<AVObject> childQuery = new AVQuery<AVObject>("ECComment");
                                // Comments refer to their goods by the plain objectId string in
                                // itemId, not by a pointer.
                                childQuery.whereEqualTo("itemId", goodsObject.getObjectId());
                                // include sends the commentUser object along with each comment, so
                                // the nickName and avatar reads below need no further fetch.
                                childQuery.include("commentUser");
                                childQuery.include("installation");
                                try {
                                    List<AVObject> commentObject = childQuery.find();
                                    // A goods with no comments is still added, with commentModels
                                    // left null, so the adapter shows only its header.
                                    for (AVObject object : commentObject) {

                                        if (object == null) {
                                            continue;
                                        }
                                        //评论
                                        CommentModel model = new CommentModel();

                                        // A comment without a commentUser is shown under the
                                        // anonymous name and has no logo path.
                                        if (object.getAVObject("commentUser") != null) {

                                            model.setName(object.getAVObject("commentUser").getString("nickName"));

                                            if (object.getAVObject("commentUser").getAVFile("avatar") != null) {
                                                model.setLogoPath(object.getAVObject("commentUser").getAVFile("avatar").getUrl());
                                            }
                                        } else {
                                            model.setName("匿名用户");
                                        }
                                        model.setTime(StringUtils.getTimeString(object.getCreatedAt()));
                                        model.setContent(object.getString("content"));

                                        //添加至对应列表
                                        goodsModel.addCommentModel(model);
                                    }
                                    //添加商品
                                    mGoodsModels.add(goodsModel);
                                } catch (AVException e1) {
                                    // The first failed comment query ends the loop; onPostExecute
                                    // then shows the error and sets no adapter, so the previous
                                    // list stays on screen and the goods gathered so far are dropped.
                                    e = e1;
                                    break;
                                }
                            }
                            // Null means every non-null goods was processed and added.
                            return e;
                        }

                        @Override
                        protected void onPostExecute(Exception e) {
                            super.onPostExecute(e);
                            // Called before the branch, so the header closes on success and on
                            // failure alike.
                            mPtrFrame.refreshComplete();
                            if (e == null) {
                                listView.setAdapter(new GoodsAdapter(getActivity(), mGoodsModels));
                            } else {
                                MainUtils.showToast(getActivity(), e.getLocalizedMessage());
                            }
                        }
                    }.execute();

                } else {
                    // Reached when the goods query failed or found nothing. On failure the old
                    // adapter stays; with no goods, for example a list of size 0 and e null, an
                    // empty GoodsAdapter is set, so the "暂无评论" empty view appears.
                    mPtrFrame.refreshComplete();
                    if (e != null) {
                        MainUtils.showToast(getActivity(), e.getLocalizedMessage());
                    }
                    if (e == null) {
                        listView.setAdapter(new GoodsAdapter(getActivity(), mGoodsModels));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //查找到父类，并先移除当前的view，防止view重复地添加的出错
        ViewGroup parent = (ViewGroup) rootView.getParent();
        parent.removeView(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this exact request and result code pair reloads the list, repeating the delayed
        // autoRefresh from initView, which ends in updateData.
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


    /**
     * 这是商品的相关信息
     */
    private class GoodsModel {

        /**
         * 商品的图片路径
         */
        private String goodsBanner;

        /**
         * 商品数量
         */
        private String goodsNum;

        /**
         * 商品名字
         */
        private String name;

        /**
         * 商品的销售价格
         */
        private String sellPrice;

        /**
         * 评论集合
         */
        private ArrayList<CommentModel> commentModels;


        /**
         * Null until addCommentModel has been called at least once.
         */
        public ArrayList<CommentModel> getCommentModels() {
            return commentModels;
        }

        public void setCommentModels(ArrayList<CommentModel> commentModels) {
            this.commentModels = commentModels;
        }

        /**
         * The list is created on the first comment, so goods without comments keep a null list.
         */
        public void addCommentModel(CommentModel commentModel) {

            if (commentModels == null) {
                commentModels = new ArrayList<CommentModel>();
            }

            commentModels.add(commentModel);
        }

        public String getSellPrice() {
            return sellPrice;
        }

        public void setSellPrice(String sellPrice) {
            this.sellPrice = sellPrice;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGoodsBanner() {
            return goodsBanner;
        }

        public void setGoodsBanner(String goodsBanner) {
            this.goodsBanner = goodsBanner;
        }

        public String getGoodsNum() {
            return goodsNum;
        }

        public void setGoodsNum(String goodsNum) {
            this.goodsNum = goodsNum;
        }
    }

    private class CommentModel {

        /**
         * 用户的名字
         */
        private String name;
        /**
         * 评论的内容
         */
        private String content;

        /**
         * 时间
         */
        private String time;

        /**
         * 评论的人的logo
         */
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

        /**
         * Null for anonymous comments and for users without an avatar file.
         */
        public String getLogoPath() {
            return logoPath;
        }

        public void setLogoPath(String logoPath) {
            this.logoPath = logoPath;
        }
    }

    /**
     * 商品及其评论列表的适配器
     */
    private class GoodsAdapter extends TedoBaseAdapter<GoodsModel> {


        /**
         * getItemView reads list and mInflate, fields inherited from TedoBaseAdapter.
         */
        public GoodsAdapter(Context mContext, List list) {
            super(mContext, list);
        }

        /**
         * convertView is never reused: each call builds a new vertical LinearLayout with the goods
         * header first and one inflated view per comment, so a goods with 3 comments yields 4
         * children, and rows differ in height.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup viewGroup) {
            //创建父类视图
            LinearLayout linearLayout = new LinearLayout(getActivity());
            //设置其属性
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            // ListView children take AbsListView.LayoutParams; the WRAP_CONTENT height lets the
            // row grow with its number of comments.
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final GoodsModel goodsModel = list.get(position);

            //获取商品信息的头部信息
            final View header = mInflate.inflate(R.layout.item_goods_comment, null);
            //将头部信息添加至视图
            linearLayout.addView(header);

            TextView sellPrice = ((TextView) header.findViewById(R.id.sellPrice));
            sellPrice.setText(goodsModel.getSellPrice());

            TextView goodsNum = ((TextView) header.findViewById(R.id.goodsNum));
            goodsNum.setText(goodsModel.getGoodsNum());

            TextView goodsName = ((TextView) header.findViewById(R.id.goodsName));
            goodsName.setText(goodsModel.getName());

            ImageView imageView = ((ImageView) header.findViewById(R.id.imageView));
            // The image is requested only for a non-empty URL; otherwise the freshly inflated
            // ImageView shows whatever its layout defines.
            if (goodsModel.getGoodsBanner() != null && !TextUtils.isEmpty(goodsModel.getGoodsBanner())) {
                MainUtils.showImage(imageView, goodsModel.getGoodsBanner(), false);
            }

            ArrayList<CommentModel> commentModels = goodsModel.getCommentModels();
            if (commentModels != null && commentModels.size() > 0) {
                for (int i = 0; i < commentModels.size(); i++) {
                    // Inflated with no parent, so when added to the vertical LinearLayout it gets
                    // default params: full width and a height that wraps its content.
                    View content = mInflate.inflate(R.layout.item_shop_comment, null);
                    TextView commentContent = (TextView) content.findViewById(R.id.commentContent);
                    TextView commentTime = (TextView) content.findViewById(R.id.commentTime);
                    TextView commentName = (TextView) content.findViewById(R.id.commentName);
                    CircleImageView commentLogo = (CircleImageView) content.findViewById(R.id.commentLogo);
                    commentContent.setText(commentModels.get(i).getContent());
                    commentTime.setText(commentModels.get(i).getTime());
                    commentName.setText(commentModels.get(i).getName());

                    // Same rule as for the banner: a logo is loaded only when a non-empty avatar
                    // URL was found.
                    if (commentModels.get(i).getLogoPath() != null && !TextUtils.isEmpty(commentModels.get(i).getLogoPath())) {
                        MainUtils.showImage(commentLogo, commentModels.get(i).getLogoPath(), true);
                    }

                    linearLayout.addView(content);
                }
            }

            // Returned even when there are no comments, holding only the header.
            return linearLayout;
        }
    }
}
