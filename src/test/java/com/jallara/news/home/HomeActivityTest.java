/*
 * Tests HomeActivity's navigation drawer and toolbar menu. Choosing a section sets the title and
 * the content fragment, and both survive recreation. The privacy item opens a browser link without
 * leaving the About section. Returning from Settings rebuilds the shown section. Share app sends
 * text through a chooser. select() runs a drawer item's action as a tap would. content() idles the
 * main looper before looking up the fragment, because fragment transactions are committed
 * asynchronously.
 */
package com.jallara.news.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jallara.news.R;
import com.jallara.news.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.about.AboutFragment;
import app.news.NewsArticleFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static Fragment content(HomeActivity home) {
        // Runs pending fragment transactions so the lookup sees the section just selected.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void select(HomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerSwitchesSectionAndRotationKeepsIt() throws Exception {
        TestEnv.server();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        select(home, R.id.nav_news);
        assertEquals("News", home.getTitle().toString());
        assertTrue(content(home) instanceof NewsArticleFragment);

        // recreate returns the controller with the new activity, which must restore both the title
        // and the fragment.
        home = controller.recreate().get();
        assertEquals("News", home.getTitle().toString());
        assertTrue(content(home) instanceof NewsArticleFragment);
    }

    @Test
    public void aboutPrivacyPolicyAndShareApp() throws Exception {
        TestEnv.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        select(home, R.id.nav_about);
        assertEquals("About", home.getTitle().toString());
        Fragment about = content(home);
        assertTrue(about instanceof AboutFragment);
        // The About fragment's root view is itself a TextView holding text_about.
        assertEquals(home.getString(R.string.text_about), ((TextView) about.getView()).getText().toString());

        // The policy opens in the browser; the about screen stays.
        select(home, R.id.nav_privacy);
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://publisher.example/app/privacy/", policy.getDataString());
        // The privacy item only starts a VIEW intent, leaving the title and fragment as they were.
        assertEquals("About", home.getTitle().toString());
        assertTrue(content(home) instanceof AboutFragment);
        // A second selection opens the same link again.
        select(home, R.id.nav_privacy);
        assertEquals(policy.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());

        // Back from Settings without a restart rebuilds the section shown, not the policy.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        Intent settings = shadowOf(home).getNextStartedActivity();
        // A cancelled result with no data stands for returning without a restart. No activity is
        // started, and a new AboutFragment instance replaces the old one.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(content(home) instanceof AboutFragment);
        assertNotSame(about, content(home));

        // The share intent is wrapped in an ACTION_CHOOSER, and the plain-text SEND intent is its
        // EXTRA_INTENT.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_share_app));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(home.getString(R.string.text_share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
