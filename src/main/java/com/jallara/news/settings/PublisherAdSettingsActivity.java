/*
 * Shows publisher ad settings for the article passed in the "article" extra: a switch to block all
 * publisher ads, one to block this article's source, and a row to buy ad removal. onCreate reads
 * the settings, wires the listeners and binds a BillingServiceConnection. Each switch listener
 * writes a setting and then calls loadAdSettings and updateViews to redraw. The buy button goes
 * through startRemoveAdsPurchase, and a successful purchase result starts PremiumFeaturesService
 * and refreshes the screen. setChangedResult leaves a "changed" extra for the caller.
 */
package com.jallara.news.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import app.web.ThemeUtils;

import com.appcoins.sdk.billing.helpers.AppCoinsPendingIntentCaller;
import com.jallara.news.R;
import com.jallara.news.billing.gplay.BillingServiceConnection;
import com.jallara.news.billing.gplay.Product;
import com.jallara.news.common.data.Article;
import com.jallara.news.premium.PremiumFeaturesService;

public class PublisherAdSettingsActivity extends AppCompatActivity implements BillingServiceConnection.Callback {

    private boolean adsAllowed = false;
    private boolean sourceAdsAllowed = false;
    /**
     * Holds AppSettings.isShowAds. While it is true the purchase row shows and the block-all
     * switch is hidden; while false, the reverse.
     */
    private boolean adRemovalEnabled = false;
    /** True while updateViews sets the switches, so their listeners take it for no user change. */
    boolean updatingViews = false;

    private View adRemovalRow;
    private Switch blockAllSwitch;
    private Switch blockThisSwitch;
    private BillingServiceConnection billingConnection;
    Article article;

    /**
     * Always reports RESULT_OK, and each call replaces the earlier result intent.
     */
    void setChangedResult(boolean changed) {
        Intent intent = new Intent();
        intent.putExtra("changed", changed);
        setResult(RESULT_OK, intent);
    }

    /**
     * Builds a Product holding only the id and the one-time flag, which is all getBuyIntent gets
     * here. It does nothing without a connection, and shows the not-ready toast when no bundle or
     * PendingIntent comes back.
     */
    final void startRemoveAdsPurchase() {
        if (billingConnection != null) {
            Product rad = new Product();
            rad.productId = "remove_ads";
            rad.subscription = false;
            Bundle buyIntent = billingConnection.getBuyIntent(rad);
            if (buyIntent != null) {
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    try {
                        // Request code 1 is passed, but onActivityResult does not check it.
                        AppCoinsPendingIntentCaller.startPendingAppCoinsIntent(this, pendingIntent.getIntentSender(),
                                1, new Intent(), 0, 0, 0);

                    } catch (IntentSender.SendIntentException e) {
                        Log.e("PublisherAdSettings", "Failed to send pending intent for purchase");
                        Toast.makeText(this, R.string.toast_gplay_service_not_ready, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            }
            Toast.makeText(this, R.string.toast_gplay_service_not_ready, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run after article is set. The source value falls back to the global flag just read, so
     * a source with no entry follows the block-all setting.
     */
    final void loadAdSettings() {
        adRemovalEnabled = AppSettings.isShowAds(this);
        adsAllowed = AppSettings.isShowPublisherAds(this);
        sourceAdsAllowed = PublisherAdPrefs.getPublisherSettingOrDefault(this, article.getSource(), adsAllowed);
    }

    final void updateViews() {
        updatingViews = true;
        adRemovalRow.setVisibility(adRemovalEnabled ? View.VISIBLE: View.GONE);
        // The switches show blocking, so each checked state is the inverse of the stored allow
        // value.
        blockAllSwitch.setChecked(!adsAllowed);
        blockAllSwitch.setVisibility(adRemovalEnabled ? View.GONE : View.VISIBLE);
        blockThisSwitch.setChecked(!sourceAdsAllowed);
        updatingViews = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate to take effect.
        if (ThemeUtils.isDarkTheme(this)) {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.publisher_ad_settings_activity);

        article = (Article) getIntent().getSerializableExtra("article");

        // Needs article, so it runs right after the extra is read and before the views are filled.
        loadAdSettings();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        adRemovalRow = findViewById(R.id.purchase_ad_removal);

        blockAllSwitch = (Switch) findViewById(R.id.block_all);
        blockAllSwitch.setOnCheckedChangeListener(new BlockAllListener(this));

        blockThisSwitch = (Switch) findViewById(R.id.block_this);
        blockThisSwitch.setText(String.format(getString(R.string.label_publisher_ad_blocker), article.getSource()));
        blockThisSwitch.setOnCheckedChangeListener(new BlockSourceListener(this));

        Button buyButton = (Button) findViewById(R.id.buy);
        buyButton.setOnClickListener(new BuyButtonListener(this));

        billingConnection = new BillingServiceConnection(this);
        billingConnection.bindService(this);

        // The listeners are already attached, and updatingViews keeps this first fill from
        // counting as a user change.
        updateViews();
    }

    @Override
    public void onDestroy() {
        if (billingConnection != null) {
            billingConnection.unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, and a cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            PremiumFeaturesService.launch(this);
            loadAdSettings();
            updateViews();
            setChangedResult(true);
        }
    }

    @Override
    public void onConnectionReady(BillingServiceConnection connection) {
        // Only logs; the connection is used later when the buy button is tapped.
        Log.v("PublisherAdSettings", "Connected to billing service");
    }
}
