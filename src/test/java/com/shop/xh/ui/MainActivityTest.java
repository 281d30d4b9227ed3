/*
 * Checks the launcher MainActivity in both states. Signed out, it starts LoginActivity and
 * finishes if it resumes while still signed out. Signed in, each of the nine entries opens its own
 * screen and passes on the seller's store id.
 */
package com.shop.xh.ui;

import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, signed out and signed in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void signedOutOpensLoginAndClosesWhenStillSignedOut() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Pause and resume stand in for coming back from the login screen without signing in.
        home.pause().resume();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void signedInEntriesOpenTheirScreensWithTheStore() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the store lookup finish, so the entries have a store id to pass on.
        TestSupport.idle();
        // ids and screens are parallel arrays: the entry at index i must open the class at index
        // i.
        int[] ids = {R.id.entryBrand, R.id.entryShop, R.id.entryBaby, R.id.entryOrder, R.id.entryMarket,
                R.id.entryIncome, R.id.entryMessage, R.id.entryClient, R.id.entrySetting};
        Class<?>[] screens = {BrandActivity.class, MyShopActivity.class, MyBabyActivity.class,
                OrderManagementActivity.class, MymarketActivity.class, InComeActivity.class,
                MessageActivity.class, MyClientActivity.class, SettingActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(store.getObjectId(), next.getStringExtra("storeId"));
        }
    }
}
