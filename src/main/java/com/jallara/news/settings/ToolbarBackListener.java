/*
 * Toolbar navigation handler for SettingsActivity; finishing the activity acts as going back.
 */
package com.jallara.news.settings;

import android.view.View;

class ToolbarBackListener implements View.OnClickListener {

    final SettingsActivity activity;

    ToolbarBackListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
