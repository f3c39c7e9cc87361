/*
 * Opens DiagnosticsActivity when the troubleshoot preference is tapped. Returning true marks the
 * click as handled, so the preference takes no further default action.
 */
package com.jallara.news.settings;

import android.content.Intent;
import android.preference.Preference;

import com.jallara.news.diagnostics.DiagnosticsActivity;

class TroubleshootClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    TroubleshootClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity, DiagnosticsActivity.class);
        activity.startActivity(intent);
        return true;
    }
}
