/*
 * Click handler that hands dismissal of the player to the fragment's dismissPlayer.
 */
package com.jallara.news.podcasts;

import android.view.View;

class PodcastDismissClickListener implements View.OnClickListener {
  final PodcastFragment fragment;

  PodcastDismissClickListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.dismissPlayer();
  }
}
