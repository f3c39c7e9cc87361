/*
 * Fix-button handler for the clock check, opening the system date and time settings through the
 * diagnostics activity.
 */
package com.jallara.news.diagnostics;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class DateSettingsClickListener implements View.OnClickListener {
  final DiagnosticsActivity activity;

  DateSettingsClickListener(DiagnosticsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    Intent settingsIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
    activity.startActivity(settingsIntent);
  }
}
