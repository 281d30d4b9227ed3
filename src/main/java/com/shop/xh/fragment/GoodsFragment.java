/*
 * Shows one store's goods in a pull-to-refresh grid, loaded by an AVQuery on "ECGoods" and
 * filtered by the status codes that str2Int derives from the "state" argument and by the "storeId"
 * argument. Both arguments must be set before the first refresh. Each refresh refills the
 * goodsObject list in place, and the adapter renders that same list. In selection mode,
 * showCheckBox shows a checkbox on every row, backed by selectMap, which is keyed by object id.
 * selectMap is kept in step with a select-all checkbox in the host activity, and getSelected,
 * checkAll and isCheckAll read or write that map.
 */
package com.shop.xh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsFragment extends Fragment {
    /**
     * Kept across onCreateView calls so the grid, empty view and refresh frame are built only once
     * per fragment instance.
     */
    private View rootView;
    private GridView gridListView;
    private GoodsAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled rather than
     * replaced, and notifyDataSetChanged then sees the new contents.
     */
    private ArrayList<AVObject> goodsObject = new ArrayList<AVObject>();
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Read by getItemView each time a row is built, so a change only shows once the rows are
     * rebuilt.
     */
    public boolean isShowCheckBox = false;
    /**
     * Object id to checked state. getItemView, getSelected and isCheckAll unbox these values, so
     * every id in goodsObject needs an entry, which updateData adds as false. Entries from earlier
     * loads are not removed.
     */
    public Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
    /**
     * Overwritten by every str2Int call.
     */
    private ArrayList<Integer> numbers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initView(inflater);
        }
        return rootView;
    }

    private void initView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_goods, null);
        gridListView = (GridView) rootView.findViewById(R.id.rotate_header_grid_view);
        // The empty view goes into the grid's grandparent and fills it, and setEmptyView lets the
        // GridView switch between it and the grid from then on.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_all, null);
        final TextView tip = (TextView) emptyView.findViewById(R.id.emptyTip);
        tip.setText("暂无宝贝");
        emptyView.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup parent = (ViewGroup) gridListView.getParent().getParent();
        parent.addView(emptyView, params);
        gridListView.setEmptyView(emptyView);
        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this); // 这行代码自动保存刷新时间
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // updateData uses getActivity() and getArguments(), so a refresh that fires after
                // the fragment is detached does nothing.
                if (getActivity() != null) {
                    updateData();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull only starts a refresh when the grid's content is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        // With false, the refresh starts on release rather than as soon as the pull passes the
        // 1.2× header-height threshold.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The first load runs 100 ms after the view is built: autoRefresh calls onRefreshBegin,
        // which calls updateData.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
        setupViews(mPtrFrame);
    }

    /**
     * Lets callers re-run the query with the same delayed autoRefresh as the first load.
     */
    public void flashData() {
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }


    // Hook for subclasses to further configure the refresh frame.
    protected void setupViews(PtrClassicFrameLayout ptrFrame) {

    }

    private void updateData() {
        // The host activity must contain R.id.checkBox. It is unchecked here because every loaded
        // item starts unselected.
        final CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.checkBox);
        checkBox.setChecked(false);
        AVQuery<AVObject> query = new AVQuery<>("ECGoods");
        // For example, a state of "待审核" becomes [0, 3], so goods with status 0 or 3 match.
        query.whereContainedIn("status", str2Int(getArguments().getString("state")));
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", getArguments().getString("storeId")));
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // The list is cleared before the result is checked, so a failed query also empties
                // the grid.
                if (goodsObject != null && goodsObject.size() > 0) {
                    goodsObject.clear();
                }
                if (e == null && avObjects != null && avObjects.size() > 0) {
                    goodsObject.addAll(avObjects);
                    for (AVObject object : avObjects) {
                        // An id that was loaded before is reset to false as well.
                        selectMap.put(object.getObjectId(), false);
                    }
                    if (adapter == null) {
                        adapter = new GoodsAdapter(getActivity(), goodsObject);
                        gridListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    mPtrFrame.refreshComplete();
                } else {
                    mPtrFrame.refreshComplete();
                    if (e != null) {
                        MainUtils.showToast(getActivity(), e.getLocalizedMessage());
                    }
                    // The list was cleared above, so an adapter already set is told even on an error.
                    if (e == null || adapter != null) {
                        // With no error and no results, an adapter is still created over the empty
                        // list, so the grid falls back to its empty view.
                        if (adapter == null) {
                            adapter = new GoodsAdapter(getActivity(), goodsObject);
                            gridListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    // Maps the state label to the goods status codes to query for.
    private ArrayList<Integer> str2Int(String state) {
        numbers = new ArrayList<Integer>();
        // state must not be null. Any label other than the three named ones maps to status 2.
        if (state.equals("待审核")) {
            numbers.add(0);
            numbers.add(3);
        } else if (state.equals("已上架")) {
            numbers.add(1);
        } else if (state.equals("闪购品")) {
            numbers.add(4);
        } else {
            numbers.add(2);
        }
        return numbers;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the cached rootView lets the next onCreateView add it to a new container,
        // since a view can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        parent.removeView(rootView);
    }

    private class GoodsAdapter extends TedoBaseAdapter<AVObject> {
        public GoodsAdapter(Context context, List<AVObject> list) {
            super(context, list);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, because convertView is not reused.
            View view = mInflate.inflate(R.layout.item_shop, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            TextView mTextPrice = (TextView) view.findViewById(R.id.mTextPrice);
            TextView mTextName = (TextView) view.findViewById(R.id.mTextName);
            mTextName.setText(list.get(position).getString("name"));
            TextView goodStatus = (TextView) view.findViewById(R.id.goodStatus);
            CheckBox checkOne = (CheckBox) view.findViewById(R.id.checkOne);
            // Only statuses 0 and 3 get a label. Status 1 and all other values show an empty one.
            if (list.get(position).getInt("status") == 0) {
                goodStatus.setText("上架审核");
            } else if (list.get(position).getInt("status") == 3) {
                goodStatus.setText("闪购审核");
            } else if (list.get(position).getInt("status") == 1) {
                goodStatus.setText("");
            } else {
                goodStatus.setText("");
            }
            // In selection mode the checkbox takes the place of the status label.
            if (isShowCheckBox) {
                checkOne.setVisibility(View.VISIBLE);
                goodStatus.setVisibility(View.GONE);
            } else {
                checkOne.setVisibility(View.GONE);
                goodStatus.setVisibility(View.VISIBLE);
            }
            // The checked state is set before the listener is attached, so this initial setChecked
            // does not write back to selectMap or touch the select-all box.
            if (selectMap.get(list.get(position).getObjectId())) {
                checkOne.setChecked(true);
            } else {
                checkOne.setChecked(false);
            }
            checkOne.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a row checks the activity's select-all box once every row is
                    // checked. Unchecking any row always clears that box.
                    if (isChecked) {
                        selectMap.put(list.get(position).getObjectId(), true);
                        if (isCheckAll()) {
                            CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.checkBox);
                            checkBox.setChecked(true);
                        }
                    } else {
                        selectMap.put(list.get(position).getObjectId(), false);
                        CheckBox checkBox = (CheckBox) getActivity().findViewById(R.id.checkBox);
                        checkBox.setChecked(false);
                    }
                }
            });
            mTextPrice.setText(StringUtils.formatMoney(list.get(position).getDouble("sellPrice")));
            // A 400×400 thumbnail is requested only when the item has a banner file. Otherwise the
            // image stays as inflated.
            if (list.get(position).getAVFile("goodsBanner") != null) {
                MainUtils.showImage(imageView, list.get(position).getAVFile("goodsBanner").getThumbnailUrl(true, 400, 400), true);
            }
            return view;
        }
    }

    public void showCheckBox(Boolean show) {
        isShowCheckBox = show;
        // Setting the adapter again makes the grid rebuild every row, so the new visibility
        // applies. Before the first load the adapter is still null.
        gridListView.setAdapter(adapter);
    }

    public ArrayList<AVObject> getSelected() {
        ArrayList<AVObject> selecteds = new ArrayList<>();
        // Returns items in list order and ignores stale selectMap entries for objects no longer
        // loaded.
        for (AVObject object : goodsObject) {
            if (selectMap.get(object.getObjectId())) {
                selecteds.add(object);
            }
        }
        return selecteds;
    }

    public void checkAll(boolean isCheck) {
        for (AVObject object : goodsObject) {
            selectMap.put(object.getObjectId(), isCheck);
        }
        // Rows are rebuilt so that every checkbox shows the new state.
        gridListView.setAdapter(adapter);
    }

    public boolean isCheckAll() {
        // An empty list counts as all checked, so this returns true.
        boolean isCheck = true;
        for (AVObject object : goodsObject) {
            if (!selectMap.get(object.getObjectId())) {
                isCheck = false;
                break;
            }
        }
        return isCheck;
    }
}
