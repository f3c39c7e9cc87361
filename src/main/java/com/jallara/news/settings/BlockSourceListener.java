/*
 * Handles the block-this-source switch. Checked means block, so !isChecked is stored as the entry
 * for the article's source. The activity then reloads and redraws, and changes made by updateViews
 * are skipped.
 */
package com.jallara.news.settings;

import android.widget.CompoundButton;

class BlockSourceListener implements CompoundButton.OnCheckedChangeListener {

    final PublisherAdSettingsActivity activity;

    BlockSourceListener(PublisherAdSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (activity.updatingViews) {
            return;
        }
        this.activity.setChangedResult(true);
        PublisherAdPrefs.setPublisherSetting(activity, activity.article.getSource(), !isChecked);
        activity.loadAdSettings();
        activity.updateViews();
    }
}
