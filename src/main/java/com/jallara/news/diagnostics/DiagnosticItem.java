/*
 * Mutable state for one diagnostic row, starting in progress and not succeeded.
 */
package com.jallara.news.diagnostics;

import android.view.View;

class DiagnosticItem {
  String title;
  String description;
  boolean inProgress = true;
  boolean succeeded = false;
  View.OnClickListener fixListener;
}
