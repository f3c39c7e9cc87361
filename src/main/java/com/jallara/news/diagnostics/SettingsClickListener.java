/*
 * Fix-button handler for a failed connectivity check, opening the main system settings screen
 * through the diagnostics activity it was built with.
 */
package com.jallara.news.diagnostics;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
  final DiagnosticsActivity activity;

  SettingsClickListener(DiagnosticsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
    activity.startActivity(settingsIntent);
  }
}
