/*
 * Click handler that opens DiagnosticsActivity with an explicit intent built from the fragment's
 * context, and starts it through the fragment itself.
 */
package com.jallara.news.podcasts;

import android.content.Intent;
import android.view.View;

import com.jallara.news.diagnostics.DiagnosticsActivity;

class DiagnosticsClickListener implements View.OnClickListener {
  final PodcastFragment fragment;

  DiagnosticsClickListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    Intent intent = new Intent(fragment.getContext(),
        DiagnosticsActivity.class);
    fragment.startActivity(intent);
  }
}
