/*
 * Lists a store's paid orders for one status tab in a pull-to-refresh list and opens a handling or
 * return screen for each order. The tab comes from the fragment's "state" argument and the store
 * from the hosting activity's "storeId" extra, and str2Int turns the tab into the status codes
 * used by the cloud query in updateData. Results become OrderModel objects on a background task,
 * with each order's commodities grouped by store through sortList and contain, and OrderAdapter
 * then shows them. The first load, every pull, and a return from a child screen with result code
 * 400 all go through the frame's refresh handler to updateData.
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
import android.widget.Button;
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
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.OrderModel;
import com.shop.xh.model.ShopCartModel;
import com.shop.xh.ui.OrderDealActivity;
import com.shop.xh.ui.OrderReturnActivity;
import com.shop.xh.utils.MainUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderFragment extends Fragment {
    /**
     * Inflated once and kept across view recreation; onCreateView hands back this same view, so
     * onDestroyView must detach it from its old parent first.
     */
    private View rootView;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView listView;
    /**
     * Replaced with a new list on each query result, filled off the main thread, and handed to an
     * adapter only after the background task has finished.
     */
    private ArrayList<OrderModel> mOrderModels;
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

    /**
     * Flips the flag and binds the list to a new adapter over the current orders, so every row is
     * rebuilt; listView is only set once initView has run, so this must not be called before the
     * first onCreateView.
     */
    public void showCheckBox() {
        isShowCheckBox = !isShowCheckBox;
        listView.setAdapter(new OrderAdapter(getActivity(), mOrderModels));
    }

    private void initView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_order, null);
        listView = (ListView) rootView.findViewById(R.id.rotate_header_grid_view);

        // The placeholder is added to the list's grandparent before setEmptyView, because
        // setEmptyView only toggles visibility and the view must already be in the hierarchy to
        // appear.
        View empty = LayoutInflater.from(getActivity()).inflate(R.layout.empty_all, null);
        TextView textView = (TextView) empty.findViewById(R.id.emptyTip);
        textView.setText("暂无订单");

        empty.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((ViewGroup) listView.getParent().getParent()).addView(empty, layoutParams);
        listView.setEmptyView(empty);

        mPtrFrame = (PtrClassicFrameLayout) rootView.findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the list is scrolled to its top, so pulling down
                // in the middle of the list scrolls instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Pulling moves the header 1.7 times slower than the finger, and a refresh needs the
        // header pulled to 1.2 times its height; with pull-to-refresh off, the refresh starts on
        // release rather than as soon as that point is passed.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        // The header stays shown until refreshComplete is called from updateData's callback.
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        // The first load uses the same path as a pull: autoRefresh shows the header and calls
        // onRefreshBegin, which runs updateData, 100 ms after the view is built.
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
     * Queries paid ECOrder rows for this store whose status is one of the tab's codes, with the
     * post company and commodity pointers included in the same request. The fragment arguments
     * must hold "state" and the activity's intent extras must hold "storeId" before any refresh
     * runs.
     */
    private void updateData() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("ECOrder");
        query.whereContainedIn("status", str2Int(getArguments().getString("state")));
        query.whereEqualTo("payInfo", true);
        query.include("postCompany");
        query.include("commodities");
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", getActivity().getIntent().getExtras().getString("storeId")));
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(final List<AVObject> avObjects, AVException avException) {
                // A new list on each result, so a refresh replaces the old orders instead of
                // adding to them, and an error or empty result leaves the list empty.
                mOrderModels = new ArrayList<OrderModel>();
                if (avException == null && avObjects != null && avObjects.size() > 0) {
                    // Each commodity, its goods and its store are loaded with blocking fetch
                    // calls, so the mapping runs in an AsyncTask rather than in the callback.
                    new AsyncTask<Void, Void, Exception>() {
                        @Override
                        protected Exception doInBackground(Void... params) {
                            // A failure in any order ends the whole pass; the exception is
                            // returned to onPostExecute, which shows its message instead of a
                            // partial list.
                            try {
                                for (final AVObject order : avObjects) {
                                    OrderModel orderModel = new OrderModel();
                                    orderModel.setOrderStatus(order.getInt("status"));
                                    orderModel.setPrice(order.getDouble("realPayMoney"));
                                    List<AVObject> shopObjects = order.getList("commodities");
                                    // orderNum is copied only when it is non-empty; otherwise the
                                    // model keeps its default.
                                    if (order.getString("orderNum") != null && !TextUtils.isEmpty(order.getString("orderNum"))) {
                                        orderModel.setOrderNum(order.getString("orderNum"));
                                    }
                                    orderModel.setOrderId(order.getObjectId());
                                    if (order.getAVObject("postCompany") != null) {
                                        orderModel.setCompanyObject(order.getAVObject("postCompany"));
                                    }
                                    orderModel.setOrderObject(order);
                                    ArrayList<ShopCartModel> sCarts = new ArrayList<ShopCartModel>();
                                    // Each commodity becomes one ShopCartModel that combines the
                                    // line's own price, count, category and postage with the
                                    // goods' name, banner and sell price and the store's id and
                                    // name.
                                    for (AVObject shop : shopObjects) {
                                        ShopCartModel sModel = new ShopCartModel();
                                        shop.fetch();
                                        AVObject goods = shop.getAVObject("goods");
                                        goods.fetch();
                                        AVObject store = shop.getAVObject("store");
                                        store.fetch();
                                        if (goods.getAVFile("goodsBanner") != null) {
                                            sModel.setCartBanner(goods.getAVFile("goodsBanner").getUrl());
                                        }
                                        sModel.setObjectId(shop.getObjectId());
                                        sModel.setCartName(goods.getString("name"));
                                        sModel.setCartPrice(shop.getDouble("price"));
                                        sModel.setCartsellPrice(goods.getNumber("sellPrice"));
                                        sModel.setCartId(goods.getObjectId());
                                        sModel.setCartcount(shop.getInt("goodNum"));
                                        sModel.setStoreId(store.getObjectId());
                                        sModel.setCartCate(shop.getString("cateInfo"));
                                        sModel.setPostPrice(shop.getDouble("postMoney"));
                                        sModel.setCartshopName(store.getString("name"));
                                        sCarts.add(sModel);
                                    }

                                    // Lines are grouped by store before they are stored, so the
                                    // order's cart models hold one NewCartItem per store.
                                    orderModel.setCartModels(sortList(sCarts));
                                    mOrderModels.add(orderModel);
                                }
                            } catch (Exception e) {
                                return e;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Exception e) {
                            super.onPostExecute(e);
                            // The header is closed before the outcome is checked, so it closes on
                            // success and on failure alike.
                            mPtrFrame.refreshComplete();
                            if (e == null) {
                                // The fragment may have been detached while the background work
                                // ran; in that case getActivity is null and nothing is bound.
                                if (getActivity() != null) {
                                    listView.setAdapter(new OrderAdapter(getActivity(), mOrderModels));
                                }
                            } else {
                                MainUtils.showToast(getActivity(), e.getLocalizedMessage());
                            }
                        }
                    }.execute();
                } else {
                    // An empty result still binds an adapter over the empty list so the
                    // placeholder appears; on an error the previous rows stay and only a toast is
                    // shown.
                    mPtrFrame.refreshComplete();
                    if (avException != null) {
                        MainUtils.showToast(getActivity(), avException.getLocalizedMessage());
                    }

                    if (avException == null) {
                        listView.setAdapter(new OrderAdapter(getActivity(), mOrderModels));
                    }
                }
            }
        });
    }

    /**
     * Groups lines by store id, keeping stores in the order they first appear and lines in their
     * original order within each store. For lines from stores A, B, A the result is two items: A
     * holding the first and third lines, B holding the second. Each new group takes its shop name
     * from its first line.
     */
    private ArrayList<NewCartItem> sortList(ArrayList<ShopCartModel> carts) {
        ArrayList<NewCartItem> newCarts = new ArrayList<NewCartItem>();
        for (ShopCartModel shopCartModel : carts) {
            NewCartItem rCart = contain(newCarts, shopCartModel.getStoreId());
            if (rCart != null) {
                rCart.addShopCartModel(shopCartModel);
            } else {
                NewCartItem newCart = new NewCartItem();
                newCart.addShopCartModel(shopCartModel);
                newCart.setShopName(shopCartModel.getCartshopName());
                newCart.setObjectId(shopCartModel.getStoreId());
                newCarts.add(newCart);
            }
        }

        return newCarts;
    }

    /**
     * Linear search for the group whose object id equals storeId; returns null when the list is
     * null or empty or when no group matches.
     */
    private NewCartItem contain(ArrayList<NewCartItem> carts, String storeId) {
        if (carts == null || carts.size() == 0) {
            return null;
        }
        for (NewCartItem it : carts) {
            if (it.getObjectId().equals(storeId)) {
                return it;
            }
        }

        return null;
    }

    /**
     * Maps a tab label to the order status codes it covers: a single code of 0, 1 or 2 for each of
     * the first three labels, and codes 3 to 8 for the return label. An unknown label gives an
     * empty list, and the result is also stored in numbers.
     */
    private ArrayList<Integer> str2Int(String str) {
        numbers = new ArrayList<Integer>();
        if (str.equals("待处理")) {
            numbers.add(0);
        } else if (str.equals("处理中")) {
            numbers.add(1);
        } else if (str.equals("已完成")) {
            numbers.add(2);
        } else if (str.equals("退货中")) {
            numbers.add(3);
            numbers.add(4);
            numbers.add(5);
            numbers.add(6);
            numbers.add(7);
            numbers.add(8);
        }
        return numbers;
    }

    /**
     * Builds each row from a header with the order number, one content row per commodity, and a
     * footer with the paid amount and an action button.
     */
    private class OrderAdapter extends TedoBaseAdapter<OrderModel> {

        public OrderAdapter(Context context, List aList) {
            super(context, aList);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused; a new vertical container is made on every call, since the
            // number of content rows differs from order to order.
            LinearLayout linearLayout = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            View item_order       = mInflate.inflate(R.layout.item_order, null);
            TextView orderNumText = (TextView) item_order.findViewById(R.id.orderNum);
            orderNumText.setText(list.get(position).getOrderNum());
            linearLayout.addView(item_order);
            // Only the lines of the first store group are listed, so each order is expected to
            // hold at least one group.
            ArrayList<ShopCartModel> models = list.get(position).getCartModels().get(0).getCartModels();
            for (ShopCartModel m : models) {
                View item_order_content = mInflate.inflate(R.layout.item_order_content, null);
                ImageView imageView = (ImageView) item_order_content.findViewById(R.id.imageView);
                TextView goodsName = (TextView) item_order_content.findViewById(R.id.goodsName);
                TextView goodsNum  = (TextView) item_order_content.findViewById(R.id.goodsNum);
                goodsName.setText(m.getCartName());
                goodsNum.setText("共 " + m.getCartcount() + " 件商品");
                linearLayout.addView(item_order_content);
                MainUtils.showImage(imageView, m.getCartBanner(), true);
            }
            final View item_order_footer  = mInflate.inflate(R.layout.item_order_footer, null);
            TextView price   = (TextView) item_order_footer.findViewById(R.id.price);
            price.setText(list.get(position).getPrice() + "");
            final Button button = (Button) item_order_footer.findViewById(R.id.mButtonDo);
            // The button's text and target depend on the tab in the "state" argument; for the
            // pending tab this one intent is filled again on each click.
            final Intent intent = new Intent();
            // Pending orders open OrderDealActivity with the first store group, serialized, and
            // the order id; request code 200 is what onActivityResult checks to reload.
            if (getArguments().getString("state").equals("待处理")) {
                button.setText("去处理");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.setClass(getActivity(), OrderDealActivity.class);
                        intent.putExtra("data", (Serializable) list.get(position).getCartModels().get(0));
                        intent.putExtra("orderId", list.get(position).getOrderId());
                        startActivityForResult(intent, 200);
                    }
                });
            } else if (getArguments().getString("state").equals("处理中")) {
                // In the processing tab the button is hidden, and in the completed tab it only
                // shows a label with no click action.
                button.setText("查看详情");
                button.setVisibility(View.GONE);
            } else if (getArguments().getString("state").equals("已完成")) {
                button.setText("已完成");
            } else if (getArguments().getString("state").equals("退货中")) {
                // In the return tab the label follows the order's own status: 3, then 4 or 5, then
                // 6, then 7 or 8 each get their own text, but every one of them opens
                // OrderReturnActivity with the order id. Any other status keeps the layout's
                // default button.
                if (list.get(position).getOrderStatus() == 3) {
                    button.setText("等待退货");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderId", list.get(position).getOrderId());
                            intent.setClass(getActivity(), OrderReturnActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    });
                } else if (list.get(position).getOrderStatus() == 4 || list.get(position).getOrderStatus() == 5) {
                    button.setText("退货中");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderId", list.get(position).getOrderId());
                            intent.setClass(getActivity(), OrderReturnActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    });
                } else if (list.get(position).getOrderStatus() == 6) {
                    button.setText("等待退款");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderId", list.get(position).getOrderId());
                            intent.setClass(getActivity(), OrderReturnActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    });
                } else if (list.get(position).getOrderStatus() == 7 || list.get(position).getOrderStatus() == 8) {
                    button.setText("退款完成");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.putExtra("orderId", list.get(position).getOrderId());
                            intent.setClass(getActivity(), OrderReturnActivity.class);
                            startActivityForResult(intent, 200);
                        }
                    });
                }
            }
            linearLayout.addView(item_order_footer);
            return linearLayout;
        }
    }

    @Override
    public void onDestroyView() {
        // rootView is cached and handed back by onCreateView; removing it from its container here
        // leaves it with no parent, which Android requires before a view can be attached again.
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return with request code 200 and result code 400 reloads; the reload is posted
        // with the same 100 ms delay as the first load and is skipped if the view was never built.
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
