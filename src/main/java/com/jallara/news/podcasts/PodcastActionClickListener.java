/*
 * Click handler that asks the fragment to pause the player through pausePlayer.
 */
package com.jallara.news.podcasts;

import android.view.View;

class PodcastActionClickListener implements View.OnClickListener {
  final PodcastFragment fragment;

  PodcastActionClickListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.pausePlayer();
  }
}
