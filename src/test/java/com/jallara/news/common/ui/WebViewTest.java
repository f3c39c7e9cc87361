/*
 * Tests WebViewActivity's script blocking, progress bar, pull-to-refresh, menu actions and back
 * key, the per-publisher ad settings screen with its purchase and block-all rows, and the UrlUtils
 * helpers. openWebView builds the activity for an Article and calls onPageStarted itself, giving
 * the client the current page. blocks() counts a request as blocked when shouldInterceptRequest
 * returns a response in place of the real load. Publisher ad choices are kept in the app's
 * settings, so each step in the second test sees the effects of the steps before it.
 * installBrowser is shared with OpenArticleTest.
 */
package com.jallara.news.common.ui;

import android.app.Application;
import android.content.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.Switch;

import app.web.*;

import com.android.vending.billing.StoreStandIn;
import com.jallara.news.*;
import com.jallara.news.common.data.Article;
import com.jallara.news.settings.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The article page, a script on an unrelated domain, and a script expected in the downloaded
     * whitelist.
     */
    static final String LINK = "http://www.dailyplanet.example/a";
    static final String TRACKER = "http://ads.example/t.js";
    static final String LIVE = "http://cdn.widgets.example/w.js";
    final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity openWebView() {
        Article article = new Article();
        article.setLink(LINK);
        article.setSource("Daily Planet");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("article", article);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The page start is signalled by hand so the client knows the current page. A script from
        // static.dailyplanet.example, under the same root domain, is then let through.
        shadowOf(web.webView).getWebViewClient().onPageStarted(web.webView, LINK, null);
        return web;
    }

    private static boolean blocks(WebViewActivity web, String url) {
        // A non-null response replaces the request. Null lets the WebView load it normally.
        return shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView, url) != null;
    }

    /**
     * The activity must exist before a filter can be attached to it. The VIEW, DEFAULT and http
     * filter lets the package manager resolve http links to it.
     */
    static void installBrowser(Application app) {
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void webViewBlocksForeignScriptsAndHandlesItsControls() throws Exception {
        TestEnv.server();
        // Clearing the static instance makes getInstance build the list again, so this test
        // triggers the live download itself.
        ReflectionHelpers.setStaticField(ScriptWhitelist.class, "instance", null);
        // Passing false turns off this publisher's ads, which is what makes the tracker below get
        // blocked. The second test shows it loads when no setting is made.
        PublisherAdPrefs.setPublisherSetting(app, "Daily Planet", false);
        WebViewActivity web = openWebView();
        // The live list replaces the bundled one and is cached.
        TestEnv.until(() -> ScriptWhitelist.getInstance(app).isWhitelisted(LIVE));
        // The downloaded list is written to the API cache directory.
        assertTrue(new app.feed2.ScriptWhitelist(AppSettings.getApiCacheDir(app)).getWhitelistFile().exists());
        assertTrue(blocks(web, TRACKER));
        assertFalse(blocks(web, "//static.dailyplanet.example/site.js?v=2"));
        assertFalse(blocks(web, LIVE));
        // Only scripts are judged, so an image from the tracker's domain still loads.
        assertFalse(blocks(web, "http://ads.example/pixel.png"));

        ShadowWebView view = shadowOf(web.webView);
        View bar = web.findViewById(R.id.progress_bar);
        // Progress 100 hides the bar. Any lower value shows it again.
        view.getWebChromeClient().onProgressChanged(web.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        view.getWebChromeClient().onProgressChanged(web.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());

        SwipeRefreshLayout swipe = web.findViewById(R.id.swipe_container);
        // Loading a different URL first makes the refresh's reload of LINK visible as the last
        // loaded URL.
        web.webView.loadUrl("about:blank");
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(LINK, view.getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());

        ShadowActivity activity = shadowOf(web);
        activity.clickMenuItem(R.id.action_ads);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        // The ad settings screen is started for a result with request code 1, carrying the current
        // article.
        assertEquals(1, settings.requestCode);
        assertEquals(PublisherAdSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(LINK, ((Article) settings.intent.getSerializableExtra("article")).getLink());
        activity.clickMenuItem(R.id.action_share);
        // Sharing goes through a chooser, and the actual share intent is its EXTRA_INTENT.
        Intent share = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

        // Two history entries let the first back press go back once. The second back press, with
        // the view not going back again, finishes the activity.
        view.pushEntryToHistory(LINK);
        view.pushEntryToHistory(LINK + "/more");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, view.getGoBackInvocations());
        assertFalse(web.isFinishing());
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(web.isFinishing());

        installBrowser(app);
        activity.clickMenuItem(R.id.action_open_in_browser);
        // Open in browser sends the article link as the data of a VIEW intent, which needs the
        // browser registered just above.
        assertEquals(LINK, activity.getNextStartedActivity().getDataString());
    }

    @Test
    public void adSettingsBlockPerPublisherOrAllAndOfferRemoval() throws Exception {
        TestEnv.server();
        TestEnv.store();
        WebViewActivity web = openWebView();
        // With no setting made for Daily Planet, the tracker is not blocked.
        assertFalse(blocks(web, TRACKER));
        shadowOf(web).clickMenuItem(R.id.action_ads);
        Intent request = shadowOf(web).getNextStartedActivityForResult().intent;
        var settings = Robolectric.buildActivity(PublisherAdSettingsActivity.class, request).setup().get();
        Switch blockThis = settings.findViewById(R.id.block_this);
        assertEquals("Block ads from Daily Planet", blockThis.getText().toString());
        // While ads are still shown, the block-all switch stays hidden.
        assertFalse(settings.findViewById(R.id.block_all).isShown());
        // Switching this publisher off stores false for it and sets "changed" in the result.
        // Passing that result back makes the web view block the tracker and reload exactly once.
        blockThis.performClick();
        assertFalse(PublisherAdPrefs.getPublisherSetting(app, "Daily Planet"));
        ShadowActivity result = shadowOf(settings);
        assertTrue(result.getResultIntent().getBooleanExtra("changed", false));
        shadowOf(web).receiveResult(request, result.getResultCode(), result.getResultIntent());
        assertTrue(blocks(web, TRACKER));
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());

        TestEnv.until(() -> true);
        // Buy starts an intent sender with request code 1, and the started intent asks for the
        // product "remove_ads".
        settings.findViewById(R.id.buy).performClick();
        assertEquals(1, result.getLastIntentSenderRequest().requestCode);
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreStandIn.PURCHASE_ACTION, purchase.getAction());
        assertEquals("remove_ads", purchase.getStringExtra(StoreStandIn.EXTRA_PRODUCT_ID));

        // Once ads are removed, blocking everywhere takes the purchase row's place.
        AppSettings.setShowAds(app, false);
        // A fresh settings screen is built so it reads the new show-ads value.
        settings = Robolectric.buildActivity(PublisherAdSettingsActivity.class, request).setup().get();
        Switch blockAll = settings.findViewById(R.id.block_all);
        assertFalse(settings.findViewById(R.id.purchase_ad_removal).isShown());
        assertTrue(blockAll.isShown() && blockAll.isChecked());
        blockAll.performClick();
        // Clicking the checked block-all switch turns publisher ads back on.
        assertTrue(AppSettings.isShowPublisherAds(app));

        // Opened while ads are blocked everywhere, for a publisher with no entry of its own, the
        // screen changes nothing by itself.
        AppSettings.setShowPublisherAds(app, false);
        Article other = new Article();
        other.setSource("Other Paper");
        settings = Robolectric.buildActivity(PublisherAdSettingsActivity.class,
                new Intent(request).putExtra("article", other)).setup().get();
        // No result is set and no map entry is added for the unseen publisher.
        assertNull(shadowOf(settings).getResultIntent());
        assertFalse(AppSettings.getPublisherAdMap(app).containsKey("Other Paper"));
    }

    @Test
    public void urlUtilsFindHostRootDomainAndScripts() throws Exception {
        // The host is taken without scheme, port, path or query, and a protocol-relative URL works
        // too.
        assertEquals("www.example.com", UrlUtils.extractHost("http://www.example.com/a/b.js?x=1"));
        assertEquals("cdn.example.com", UrlUtils.extractHost("https://cdn.example.com"));
        assertEquals("a.example.org", UrlUtils.extractHost("//a.example.org:8080/x"));
        // The root domain keeps the last two labels of the host.
        assertEquals("example.org", UrlUtils.getRootDomain("http://static.cdn.example.org/site.js"));
        assertTrue(UrlUtils.isJsUrl("http://a.example/app.js"));
        assertTrue(UrlUtils.isJsUrl("//a.example/lib/app.js#x"));
        assertFalse(UrlUtils.isJsUrl("http://a.example/style.css"));
        // A bare file name without a host is not treated as a script URL, even though it ends in
        // .js.
        assertFalse(UrlUtils.isJsUrl("app.js"));
    }
}
