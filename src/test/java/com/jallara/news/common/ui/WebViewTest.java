package com.jallara.news.common.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Switch;

import app.web.ScriptWhitelist;

import com.android.vending.billing.StoreStandIn;
import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.common.data.Article;
import com.jallara.news.settings.AppSettings;
import com.jallara.news.settings.PublisherAdPrefs;
import com.jallara.news.settings.PublisherAdSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    static final String LINK = "http://www.dailyplanet.example/2026/12/13/bitcoin-record-high";
    static final String TRACKER = "http://tracker.adnet.example/t.js";
    final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity openWebView() {
        Article article = new Article();
        article.setLink(LINK);
        article.setTitle("Bitcoin price climbs past a record high");
        article.setSource("Daily Planet");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("article", article);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(web.webView).getWebViewClient().onPageStarted(web.webView, LINK, null);
        return web;
    }

    private static boolean blocks(WebViewActivity web, String url) {
        return shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView, url) != null;
    }

    @Test
    public void webViewBlocksForeignScriptsAndHandlesItsControls() throws Exception {
        TestEnv.server();
        ReflectionHelpers.setStaticField(ScriptWhitelist.class, "instance", null);
        PublisherAdPrefs.setPublisherSetting(app, "Daily Planet", false);
        WebViewActivity web = openWebView();
        WebView view = web.webView;
        ShadowWebView shadow = shadowOf(view);
        assertEquals(LINK, shadow.getLastLoadedUrl());
        assertEquals("Daily Planet", web.getTitle().toString());

        ScriptWhitelist whitelist = ScriptWhitelist.getInstance(app);
        TestEnv.until(() -> whitelist.isWhitelisted("http://cdn.widgets.example/w.js"));
        assertTrue(blocks(web, TRACKER));
        assertFalse(blocks(web, "//static.dailyplanet.example/site.js?v=2"));
        assertFalse(blocks(web, "https://cdn.widgets.example/widget.js"));
        assertFalse(blocks(web, "http://tracker.adnet.example/pixel.png"));

        ProgressBar bar = web.findViewById(R.id.progress_bar);
        WebChromeClient chrome = shadow.getWebChromeClient();
        chrome.onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());

        SwipeRefreshLayout swipe = web.findViewById(R.id.swipe_container);
        view.loadUrl("about:blank");
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(LINK, shadow.getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());

        ShadowActivity activity = shadowOf(web);
        assertTrue(activity.clickMenuItem(R.id.action_ads));
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(1, settings.requestCode);
        assertEquals(PublisherAdSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(LINK, ((Article) settings.intent.getSerializableExtra("article")).getLink());

        assertTrue(activity.clickMenuItem(R.id.action_share));
        Intent share = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

        shadow.pushEntryToHistory(LINK);
        shadow.pushEntryToHistory("http://www.dailyplanet.example/more");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(web.isFinishing());

        installBrowser(app);
        assertTrue(activity.clickMenuItem(R.id.action_open_in_browser));
        Intent browser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());
    }

    static void installBrowser(Application app) {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void adSettingsBlockPerPublisherOrAllAndOfferRemoval() throws Exception {
        TestEnv.server();
        TestEnv.store();
        WebViewActivity web = openWebView();
        assertFalse(blocks(web, TRACKER));

        shadowOf(web).clickMenuItem(R.id.action_ads);
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        PublisherAdSettingsActivity settings =
                Robolectric.buildActivity(PublisherAdSettingsActivity.class, request.intent).setup().get();
        Switch blockThis = settings.findViewById(R.id.block_this);
        assertEquals("Block ads from Daily Planet", blockThis.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.block_all).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.purchase_ad_removal).getVisibility());
        assertFalse(blockThis.isChecked());
        blockThis.performClick();
        assertFalse(PublisherAdPrefs.getPublisherSetting(app, "Daily Planet"));
        ShadowActivity result = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertTrue(result.getResultIntent().getBooleanExtra("changed", false));
        shadowOf(web).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        assertTrue(blocks(web, TRACKER));
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());

        TestEnv.until(() -> true);
        settings.findViewById(R.id.buy).performClick();
        assertEquals(1, result.getLastIntentSenderRequest().requestCode);
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreStandIn.PURCHASE_ACTION, purchase.getAction());
        assertEquals("remove_ads", purchase.getStringExtra(StoreStandIn.EXTRA_PRODUCT_ID));

        AppSettings.setShowAds(app, false);
        settings = Robolectric.buildActivity(PublisherAdSettingsActivity.class, request.intent).setup().get();
        Switch blockAll = settings.findViewById(R.id.block_all);
        assertEquals(View.GONE, settings.findViewById(R.id.purchase_ad_removal).getVisibility());
        assertEquals(View.VISIBLE, blockAll.getVisibility());
        assertTrue(blockAll.isChecked());
        blockAll.performClick();
        assertTrue(AppSettings.isShowPublisherAds(app));
    }
}
