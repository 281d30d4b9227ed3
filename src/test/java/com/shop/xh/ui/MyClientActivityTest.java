/*
 * Checks that the clients screen starts on the messages tab, and that clicking a tab colours it as
 * selected and the other as plain. The click also swaps which panel is visible. Each of the three
 * message entries then shows its own toast.
 */
package com.shop.xh.ui;

import android.view.View;
import android.widget.TextView;

import com.shop.xh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The two tabs of the clients screen and the entries of its messages panel. */
@RunWith(RobolectricTestRunner.class)
public class MyClientActivityTest {

    @Test
    public void tabsSwitchPanelsAndEntriesTellTheirMessages() {
        MyClientActivity screen = Robolectric.buildActivity(MyClientActivity.class).setup().get();
        TextView messages = (TextView) screen.findViewById(R.id.mshopclientmessage);
        TextView clients = (TextView) screen.findViewById(R.id.mshopclientgg);
        View messagePanel = screen.findViewById(R.id.mShopMessage);
        View clientPanel = screen.findViewById(R.id.mShopClient);
        // The two colours are read from resources, so the checks hold whatever values the theme
        // gives them.
        int selected = screen.getResources().getColor(R.color.fontcolorbk);
        int plain = screen.getResources().getColor(R.color.fontcolor);
        assertEquals(selected, messages.getCurrentTextColor());
        // At launch the messages tab is selected and its panel shows.
        assertEquals(View.VISIBLE, messagePanel.getVisibility());

        clients.performClick();
        assertEquals(selected, clients.getCurrentTextColor());
        assertEquals(plain, messages.getCurrentTextColor());
        assertEquals(View.VISIBLE, clientPanel.getVisibility());
        assertEquals(View.GONE, messagePanel.getVisibility());

        messages.performClick();
        assertEquals(selected, messages.getCurrentTextColor());
        assertEquals(plain, clients.getCurrentTextColor());
        assertEquals(View.VISIBLE, messagePanel.getVisibility());
        assertEquals(View.GONE, clientPanel.getVisibility());

        // entries and texts are matched by index, so their orders must agree.
        int[] entries = {R.id.mShopClientOne, R.id.mShopClientTwo, R.id.mShopClientThree};
        String[] texts = {"服务提醒", "暂时没有评论消息", "没有待办事项"};
        for (int i = 0; i < entries.length; i++) {
            screen.findViewById(entries[i]).performClick();
            assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
        }
    }
}
