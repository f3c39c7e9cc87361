/*
 * Forwards a tap on the buy button to PublisherAdSettingsActivity.startRemoveAdsPurchase.
 */
package com.jallara.news.settings;

import android.view.View;

class BuyButtonListener implements View.OnClickListener {

    final PublisherAdSettingsActivity activity;

    BuyButtonListener(PublisherAdSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startRemoveAdsPurchase();
    }
}
