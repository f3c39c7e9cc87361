/*
 * Click handler that only puts the fragment into its loading state through setLoading(true).
 */
package com.jallara.news.podcasts;

import android.view.View;

class PodcastToggleClickListener implements View.OnClickListener {
  final PodcastFragment fragment;

  PodcastToggleClickListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.setLoading(true);
  }
}
