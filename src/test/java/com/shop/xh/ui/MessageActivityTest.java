/*
 * Seeds ECMessage records with an application, a type and a read flag, opens MessageActivity, and
 * checks the unread badge for each type. From the assertions, type 3 feeds orderTip, 2 feeds
 * checkTip, 1 feeds commentTip and 0 feeds systemTip. Only unread messages of application 1 for
 * the shown store are counted. Opening a type marks its messages read and starts
 * ShowMessageActivity, and a restart refreshes the badges. Without extras, the screen falls back
 * to the seller's store.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.utils.TitleRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Unread counts per type, a type's messages shown and marked read. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * The content is the title followed by "内容", which the message row shows.
     */
    private static void message(AVObject store, int application, int type, boolean read, String title) throws Exception {
        AVObject message = new AVObject("ECMessage");
        message.put("store", store);
        message.put("application", application);
        message.put("type", type);
        message.put("isRead", read);
        message.put("title", title);
        message.put("content", title + "内容");
        message.save();
    }

    /**
     * Counts unread messages of one type for the store straight from the backend, without going
     * through the screen.
     */
    private static int unread(AVObject store, int type) throws Exception {
        AVQuery<AVObject> query = AVQuery.getQuery("ECMessage");
        query.whereEqualTo("store", store);
        query.whereEqualTo("type", type);
        query.whereEqualTo("isRead", false);
        return query.find().size();
    }

    private static MessageActivity open(AVObject store) {
        Intent intent = new Intent().putExtra("storeId", store.getObjectId());
        return open(Robolectric.buildActivity(MessageActivity.class, intent).setup());
    }

    /**
     * Runs pending loads and then returns the activity. Keeping the controller lets a test restart
     * the same screen later.
     */
    private static MessageActivity open(ActivityController<MessageActivity> controller) {
        TestSupport.idle();
        return controller.get();
    }

    @Test
    public void opensOrderMessagesAndMarksThemRead() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        message(store, 1, 3, false, "新订单");
        message(store, 1, 3, false, "又一单");
        message(store, 1, 2, false, "审核通过");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("storeId", store.getObjectId())).setup();
        MessageActivity screen = open(controller);
        TextView orderTip = (TextView) screen.findViewById(R.id.orderTip);
        assertEquals(View.VISIBLE, orderTip.getVisibility());
        // The two unread type-3 messages give the order badge a count of "2".
        assertEquals("2", orderTip.getText().toString());

        screen.findViewById(R.id.enterOrder).performClick();
        TestSupport.idle();
        // Entering the order messages marks only type 3 as read; the type-2 message stays unread.
        assertEquals(0, unread(store, 3));
        assertEquals(1, unread(store, 2));
        Intent next = shadowOf(screen).getNextStartedActivity();
        ShowMessageActivity list = Robolectric.buildActivity(ShowMessageActivity.class, next).setup().get();
        TestSupport.idle();
        assertEquals("订单消息", ((TitleRelativeLayout) list.findViewById(R.id.titleBar)).getText());
        ListView messages = (ListView) list.findViewById(R.id.messageList);
        // The list shows both order messages, and the first row is the first one saved.
        assertEquals(2, messages.getAdapter().getCount());
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("新订单", ((TextView) row.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("新订单内容", ((TextView) row.findViewById(R.id.messageContent)).getText().toString());

        // back on the screen, the read type shows no count any more
        open(controller.pause().stop().restart().start().resume());
        // The order badge is hidden after the restart, while the check badge is still shown
        // because that type was never opened.
        assertEquals(View.GONE, orderTip.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkTip).getVisibility());
    }

    @Test
    public void openedWithoutExtrasShowsTheSellersStore() throws Exception {
        AVObject store = TestSupport.store(TestSupport.seller("13800000001", "secret1"), "小店");
        message(store, 1, 3, false, "新订单");
        message(store, 1, 2, false, "审核通过");
        // No storeId extra is given, so the screen must find the store through the signed-in
        // seller.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity screen = open(controller);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orderTip).getVisibility());

        screen.findViewById(R.id.enterOrder).performClick();
        // The store id found this way is passed on to the message list.
        assertEquals(store.getObjectId(), shadowOf(screen).getNextStartedActivity().getStringExtra("storeId"));
        open(controller.pause().stop().restart().start().resume());
        assertEquals(View.GONE, screen.findViewById(R.id.orderTip).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.checkTip).getVisibility());
    }

    @Test
    public void countsOnlyUnreadMessagesOfTheStoreForTheSeller() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVObject other = TestSupport.store(seller, "别家");
        // Expected badges: type 2 has one message, so "1", and type 1 has two, so "2". Each type-0
        // message is left out, being already read, from another store, or from application 0. The
        // only type-3 message is from application 0, so its badge stays hidden.
        message(store, 1, 2, false, "审核通过");
        message(store, 1, 1, false, "新评论");
        message(store, 1, 1, false, "又一评论");
        message(store, 1, 0, true, "已读系统消息");
        message(other, 1, 0, false, "别家系统消息");
        message(store, 0, 0, false, "买家端系统消息");
        message(store, 0, 3, false, "买家端订单");
        MessageActivity screen = open(store);
        int[] tips = {R.id.orderTip, R.id.checkTip, R.id.commentTip, R.id.systemTip};
        // A null entry means that badge must be hidden.
        String[] counts = {null, "1", "2", null};
        for (int i = 0; i < tips.length; i++) {
            TextView tip = (TextView) screen.findViewById(tips[i]);
            assertEquals(counts[i] == null ? View.GONE : View.VISIBLE, tip.getVisibility());
            if (counts[i] != null) assertEquals(counts[i], tip.getText().toString());
        }

        // The comment entry opens CommentActivity for this store instead of the message list.
        screen.findViewById(R.id.enterComment).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(store.getObjectId(), next.getStringExtra("storeId"));
    }
}
