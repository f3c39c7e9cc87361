/*
 * Handles the block-all switch. It ignores changes made by updateViews; otherwise it stores the
 * inverse of the checked state as the global show-publisher-ads flag, marks the result changed,
 * and reloads and redraws the activity.
 */
package com.jallara.news.settings;

import android.widget.CompoundButton;

class BlockAllListener implements CompoundButton.OnCheckedChangeListener {

    final PublisherAdSettingsActivity activity;

    BlockAllListener(PublisherAdSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (activity.updatingViews) {
            return;
        }
        this.activity.setChangedResult(true);
        AppSettings.setShowPublisherAds(activity, !isChecked);
        activity.loadAdSettings();
        activity.updateViews();
    }
}
