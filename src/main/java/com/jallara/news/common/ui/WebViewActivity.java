/*
 * Displays one article, passed as a serialized "article" extra, in a WebView with a progress bar,
 * swipe-to-reload and a toolbar menu. Every resource request passes through AdBlockWebViewClient.
 * Unless the publisher settings allow ads for the article's source, JavaScript requests from
 * another root domain that ScriptWhitelist does not list get a blank response. The ads menu item
 * opens the publisher settings screen. When that screen reports a change, the ad status and icon
 * are refreshed and the page reloads under the new rule.
 */
package com.jallara.news.common.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.web.ScriptWhitelist;
import app.web.ThemeUtils;
import app.web.UrlUtils;
import com.jallara.news.R;
import com.jallara.news.common.data.Article;
import com.jallara.news.common.data.GenericContent;
import com.jallara.news.settings.PublisherAdPrefs;
import com.jallara.news.settings.PublisherAdSettingsActivity;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;

public class WebViewActivity extends AppCompatActivity {
    private Article article;
    WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;
    private ScriptWhitelist scriptWhitelist;
    private Menu menu;
    /**
     * Root domain of the page last started. It is null until the first page starts.
     */
    private String currentRootDomain;
    /**
     * True when the publisher settings allow ads for the article's source, and while it is true no
     * request is blocked.
     */
    private boolean adsShown = false;

    /**
     * A text/plain response handed to the WebView in place of a blocked request.
     */
    public static WebResourceResponse blankResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Treats a URL as an ad only when it is a JavaScript URL whose root domain differs from the
     * page's and that the whitelist does not list. Before any page has started, or when the URL
     * cannot be parsed, nothing counts as an ad. A script from the page's own root domain always
     * loads; one from another root domain loads only if whitelisted.
     */
    private boolean isAdUrl(String url) {
        if (currentRootDomain == null) {
            return false;
        }
        if (UrlUtils.isJsUrl(url)) {
            try {
                if (currentRootDomain.equals(UrlUtils.getRootDomain(url))) {
                    return false;
                }
                if (scriptWhitelist.isWhitelisted(url)) {
                    Log.v("WebViewActivity", "Whitelisted " + url);
                    return false;
                }
                return true;
            } catch (URISyntaxException e) {
                Log.e("WebViewActivity", "Invalid URL " + url, e);
            }
        }
        return false;
    }

    /**
     * Mirrors page load progress on the bar. The bar reappears when a new load reports under 100
     * and hides at 100.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
            if(progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private GenericContent createShareContent() {
        return new WebViewContent(this);
    }

    /**
     * Loads the article's link and ends any swipe-refresh spinner, after which the progress bar
     * tracks the load.
     */
    final void loadArticle() {
        webView.loadUrl(article.getLink());
        swipeContainer.setRefreshing(false);
    }

    /**
     * Read in onCreate and again after the settings screen reports a change.
     */
    private void refreshAdStatus() {
        adsShown = PublisherAdPrefs.getPublisherSetting(this, article.getSource());
        Log.v("WebViewActivity", "Ad show status for " + article.getSource() + ": " + adsShown);
    }

    /**
     * JavaScript is enabled, pages fit the screen width, and pinch zoom works with the on-screen
     * zoom buttons hidden. Both clients are set before loadArticle, so the very first load is
     * already filtered.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new AdBlockWebViewClient());
        loadArticle();
    }

    /**
     * The shield-off icon means ads are shown, and shield-on means blocking is active. Nothing
     * happens until onCreateOptionsMenu has stored the menu.
     */
    private void updateAdIcon() {
        if (menu != null) {
            MenuItem adIconItem = menu.findItem(R.id.action_ads);
            if (adIconItem != null) {
                adIconItem.setIcon(adsShown ? R.drawable.ic_action_shield_off : R.drawable.ic_action_shield_on);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the ad settings launch in onOptionsItemSelected, and the reload
        // applies the new blocking rule to the page.
        if (requestCode == 1 && resultCode == RESULT_OK && data.getBooleanExtra("changed", false)) {
            refreshAdStatus();
            updateAdIcon();
            webView.reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark theme has to be set before super.onCreate so the inflated views pick it up.
        if (ThemeUtils.isDarkTheme(this)) {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        Intent intent = getIntent();
        // The extra is required, because refreshAdStatus, setTitle and loadArticle all dereference
        // the article.
        article = (Article) intent.getSerializableExtra("article");
        scriptWhitelist = ScriptWhitelist.getInstance(this);
        refreshAdStatus();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
        }

        webView = (WebView)findViewById(R.id.web_view);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        try {
            swipeContainer.setColorSchemeColors(ThemeUtils.getPrimaryColor(this));
        } catch (Exception e) {
            Log.w("WebViewActivity", "Cannot set swipe container color", e);
        }
        swipeContainer.setOnRefreshListener(new SwipeRefreshListener(this));

        setTitle(article.getSource());
        // Runs last because it loads the page, which needs swipeContainer to be ready.
        setupWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.web_view, menu);
        this.menu = menu;
        updateAdIcon();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_open_in_browser:
                // Hands the article to an external browser and closes this screen.
                ContentListHelper.openInBrowser(this, article);
                finish();
                return true;
            case R.id.action_share:
                ContentListHelper.shareContent(this, createShareContent());
                return true;
            case R.id.action_ads:
                Intent intent = new Intent(this, PublisherAdSettingsActivity.class);
                intent.putExtra("article", article);
                this.startActivityForResult(intent, 1);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private class AdBlockWebViewClient extends WebViewClient {
        /**
         * Returning false keeps link navigation inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        /**
         * Records the new page's root domain for isAdUrl. If parsing fails, the previous domain
         * stays in place.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                currentRootDomain = UrlUtils.getRootDomain(url);
            } catch (Exception e) {
                Log.e("WebViewActivity", "Invalid URL " + url, e);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Requests are blocked only while adsShown is false, and all others get the default
            // handling.
            boolean isAd = !adsShown && isAdUrl(url);
            if (isAd) {
                Log.v("WebViewActivity", "Detected ad: " + url);
                return blankResponse();
            }
            return super.shouldInterceptRequest(view, url);
        }
    }
}
