/*
 * Load-button handler; taps during a running check are ignored by refreshChecks.
 */
package com.jallara.news.diagnostics;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
  final DiagnosticsActivity activity;

  RefreshClickListener(DiagnosticsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.refreshChecks();
  }
}
