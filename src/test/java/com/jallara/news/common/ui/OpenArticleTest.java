/*
 * Tests how tapping a trending row opens an article, depending on the renderer preference and on
 * whether the row is a video. open() optionally sets the preference, taps the row and reads the
 * next started intent. It reduces that intent to "tab", "web" or "browser" plus the link, so each
 * case is a single assertion. Passing renderer 0 leaves the preference as it was, so later calls
 * inherit the last setting. The sequence shows that the default opens both rows in a tab. Under
 * the web-view setting, news goes to WebViewActivity and the video goes to the browser. Under the
 * browser setting, both go to the browser.
 */
package com.jallara.news.common.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallara.news.*;
import com.jallara.news.common.data.Article;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenArticleTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Taps the row, after setting the renderer if given; returns what it opened and the link. */
    private String open(HomeActivity home, View row, int renderer) {
        if (renderer != 0) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                    app.getString(R.string.PREF_ARTICLE_RENDERER), app.getString(renderer)).commit();
        }
        row.performClick();
        // An intent with a component is the explicit one for WebViewActivity. Otherwise it is an
        // ACTION_VIEW intent, and a custom tab is told from a plain browser by the EXTRA_SESSION
        // extra that CustomTabsIntent adds.
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (intent.getComponent() != null) {
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            return "web " + ((Article) intent.getSerializableExtra("article")).getLink();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return (intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? "tab " : "browser ") + intent.getDataString();
    }

    @Test
    public void rowOpensArticleInTabWebViewOrBrowserAndVideosNeverInWebView() throws Exception {
        TestEnv.server();
        // Registers an activity that handles http VIEW intents, so links opened outside the app
        // have somewhere to resolve.
        WebViewTest.installBrowser(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Each poll idles the main looper for 20 ms until the second row has been laid out.
        TestEnv.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(1) != null;
        });
        // Trending is ordered by score: a news article, then a video.
        View news = list.findViewHolderForAdapterPosition(0).itemView;
        View video = list.findViewHolderForAdapterPosition(1).itemView;
        String newsLink = "http://www.northernledger.example/news/2026/12/16/storm-warning-northern-coast";
        String videoLink = "http://www.dailyplanet.example/video/2026/12/16/waves-over-sea-wall";

        assertEquals("tab " + newsLink, open(home, news, 0));
        assertEquals("tab " + videoLink, open(home, video, 0));
        assertEquals("web " + newsLink, open(home, news, R.string.ARTICLE_RENDERER_WEB_VIEW));
        // Still under the web-view preference, the video row goes to the browser rather than to
        // WebViewActivity.
        assertEquals("browser " + videoLink, open(home, video, 0));
        assertEquals("browser " + newsLink, open(home, news, R.string.ARTICLE_RENDERER_BROWSER));
        assertEquals("browser " + videoLink, open(home, video, 0));
    }
}
