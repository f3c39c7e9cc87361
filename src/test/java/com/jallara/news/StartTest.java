/*
 * Checks that StartActivity hands straight over to the home screen. Start must start HomeActivity
 * and finish itself, and a home screen built from that forwarded intent must open on Trending with
 * articles loaded.
 */
package com.jallara.news;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jallara.news.home.HomeActivity;
import com.jallara.news.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startForwardsToHomeWithTrending() throws Exception {
        TestEnv.server();
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The next started activity is Start's forward; its component must be HomeActivity.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, next).setup().visible();
        HomeActivity home = controller.get();
        assertEquals("Trending", home.getTitle().toString());
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The adapter appears and fills only after the server answers, so poll until it has items.
        TestEnv.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }
}
