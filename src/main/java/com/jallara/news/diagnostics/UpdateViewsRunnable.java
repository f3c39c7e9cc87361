/*
 * Posted when a health check ends; rebinds both diagnostic rows, logging rather than throwing any
 * binding error.
 */
package com.jallara.news.diagnostics;

import android.util.Log;

class UpdateViewsRunnable implements Runnable {
  final DiagnosticsActivity.HealthCheckThread task;

  UpdateViewsRunnable(DiagnosticsActivity.HealthCheckThread task) {
    this.task = task;
  }

  @Override
  public void run() {
    try {
      task.activity.updateViews();
    } catch (Exception exception) {
      Log.e("DiagnosticsActivity", "Data binding failed", exception);
    }
  }
}
