package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private TitleRelativeLayout titleBar;
    private RelativeLayout enterOrder, enterCheck, enterComment, enterSystem, progressBar;
    private TextView orderTip, checkTip, commentTip, systemTip;
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
        enterOrder = (RelativeLayout) findViewById(R.id.enterOrder);
        orderTip = (TextView) findViewById(R.id.orderTip);

        enterCheck = (RelativeLayout) findViewById(R.id.enterCheck);
        checkTip = (TextView) findViewById(R.id.checkTip);

        enterComment = (RelativeLayout) findViewById(R.id.enterComment);
        commentTip = (TextView) findViewById(R.id.commentTip);

        enterSystem = (RelativeLayout) findViewById(R.id.enterSystem);
        systemTip = (TextView) findViewById(R.id.systemTip);
        progressBar = (RelativeLayout) findViewById(R.id.progressBar);
        titleBar.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        enterOrder.setOnClickListener(this);
        enterCheck.setOnClickListener(this);
        enterComment.setOnClickListener(this);
        enterSystem.setOnClickListener(this);
        try {
            storeId = getIntent().getExtras().getString("storeId");
            loadMessage();
        } catch (Exception e) {
            loadFromNotify();
        }
    }

    @Override
    protected void onRestart() {
        try {
            storeId = getIntent().getExtras().getString("storeId");
            loadMessage();
        } catch (Exception e) {
            loadFromNotify();
        }
        super.onRestart();
    }

    private void loadMessage() {
        AVQuery<AVObject> query = AVQuery.getQuery("ECMessage");
        query.whereEqualTo("application", 1);
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", storeId));
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    progressBar.setVisibility(View.GONE);
                    messageModels = new ArrayList<>();
                    orderTip.setVisibility(View.GONE);
                    checkTip.setVisibility(View.GONE);
                    commentTip.setVisibility(View.GONE);
                    systemTip.setVisibility(View.GONE);
                    if (list != null && list.size() > 0) {
                        for (AVObject object : list) {
                            MessageModel model = new MessageModel();
                            model.setType(object.getInt("type"));
                            model.setSubType(object.getInt("subType"));
                            model.setTitle(object.getString("title"));
                            model.setContent(object.getString("content"));
                            model.setRead(object.getBoolean("isRead"));
                            messageModels.add(model);
                        }
                        int orderNum = getCountFromType(3);
                        if (orderNum > 0) {
                            orderTip.setVisibility(View.VISIBLE);
                            orderTip.setText(orderNum + "");
                        }
                        int checkNum = getCountFromType(2);
                        if (checkNum > 0) {
                            checkTip.setVisibility(View.VISIBLE);
                            checkTip.setText(checkNum + "");
                        }
                        int commentNum = getCountFromType(1);
                        if (commentNum > 0) {
                            commentTip.setVisibility(View.VISIBLE);
                            commentTip.setText(commentNum + "");
                        }
                        int systemNum = getCountFromType(0);
                        if (systemNum > 0) {
                            systemTip.setVisibility(View.VISIBLE);
                            systemTip.setText(systemNum + "");
                        }
                    }
                } else {
                    if (e.getCode() == 107) {
                        MainUtils.showToast(getApplication(), "请检查网络");
                    } else MainUtils.showToast(getApplication(), "请重试……");
                }
            }
        });
    }

    private void loadFromNotify() {
        AVQuery<AVObject> query = AVQuery.getQuery("ECStore");
        query.whereEqualTo("owner", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    progressBar.setVisibility(View.GONE);
                    if (list != null && list.size() > 0) {
                        // Opened without extras: the seller's store found here is the one shown
                        storeId = list.get(0).getObjectId();
                        AVQuery<AVObject> query = AVQuery.getQuery("ECMessage");
                        query.whereEqualTo("application", 1);
                        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", storeId));
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (e == null) {
                                    progressBar.setVisibility(View.GONE);
                                    messageModels = new ArrayList<>();
                                    orderTip.setVisibility(View.GONE);
                                    checkTip.setVisibility(View.GONE);
                                    commentTip.setVisibility(View.GONE);
                                    systemTip.setVisibility(View.GONE);
                                    if (list != null && list.size() > 0) {
                                        for (AVObject object : list) {
                                            MessageModel model = new MessageModel();
                                            model.setType(object.getInt("type"));
                                            model.setSubType(object.getInt("subType"));
                                            model.setTitle(object.getString("title"));
                                            model.setContent(object.getString("content"));
                                            if (!TextUtils.isEmpty(object.getString("itemId"))) {
                                                model.setItemId(object.getString("itemId"));
                                            }
                                            model.setRead(object.getBoolean("isRead"));
                                            messageModels.add(model);
                                        }
                                        int orderNum = getCountFromType(3);
                                        if (orderNum > 0) {
                                            orderTip.setVisibility(View.VISIBLE);
                                            orderTip.setText(orderNum + "");
                                        }
                                        int checkNum = getCountFromType(2);
                                        if (checkNum > 0) {
                                            checkTip.setVisibility(View.VISIBLE);
                                            checkTip.setText(checkNum + "");
                                        }
                                        int commentNum = getCountFromType(1);
                                        if (commentNum > 0) {
                                            commentTip.setVisibility(View.VISIBLE);
                                            commentTip.setText(commentNum + "");
                                        }
                                        int systemNum = getCountFromType(0);
                                        if (systemNum > 0) {
                                            systemTip.setVisibility(View.VISIBLE);
                                            systemTip.setText(systemNum + "");
                                        }
                                    }
                                } else {
                                    if (e.getCode() == 107) {
                                        MainUtils.showToast(getApplication(), "请检查网络");
                                    } else MainUtils.showToast(getApplication(), "请重试……");
                                }
                            }
                        });
                    }
                } else {
                    if (e.getCode() == 107) {
                        MainUtils.showToast(getApplication(), "请检查网络");
                    } else MainUtils.showToast(getApplication(), "请重试……");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.enterOrder:
                intent.setClass(MessageActivity.this, ShowMessageActivity.class);
                intent.putExtra("title", "订单消息");
                intent.putExtra("type", 3);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                readMessage(3);
                break;
            case R.id.enterCheck:
                intent.setClass(MessageActivity.this, ShowMessageActivity.class);
                intent.putExtra("title", "审核消息");
                intent.putExtra("type", 2);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                readMessage(2);
                break;
            case R.id.enterComment:
                intent.setClass(MessageActivity.this, CommentActivity.class);
                intent.putExtra("title", "评论留言");
                intent.putExtra("type", 1);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                readMessage(1);
                break;
            case R.id.enterSystem:
                intent.setClass(MessageActivity.this, ShowMessageActivity.class);
                intent.putExtra("title", "系统消息");
                intent.putExtra("type", 0);
                intent.putExtra("storeId", storeId);
                startActivity(intent);
                readMessage(0);
                break;
        }
    }

    private ArrayList<MessageModel> messageModels;

    private int getCountFromType(int type) {
        int count = 0;
        if (messageModels == null || messageModels.size() == 0) return 0;
        for (MessageModel model : messageModels) {
            if (model.getType() == type && !model.isRead()) {
                count++;
            }
        }
        return count;
    }

    private void readMessage(int type) {
        AVQuery<AVObject> query = AVQuery.getQuery("ECMessage");
        query.whereEqualTo("store", AVObject.createWithoutData("ECStore", storeId));
        query.whereEqualTo("type", type);
        query.whereEqualTo("application", 1);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && list.size() > 0) {
                    for (AVObject object : list) {
                        object.put("isRead", true);
                        object.saveInBackground();
                    }
                }
            }
        });
    }

    private class MessageModel {
        private int type;
        private int subType;
        private String itemId;
        private boolean isRead;
        private String title;
        private String content;

        public String getItemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getSubType() {
            return subType;
        }

        public void setSubType(int subType) {
            this.subType = subType;
        }

        public boolean isRead() {
            return isRead;
        }

        public void setRead(boolean isRead) {
            this.isRead = isRead;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
