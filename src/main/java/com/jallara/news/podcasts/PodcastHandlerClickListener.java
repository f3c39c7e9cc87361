/*
 * Click handler that resumes playback through the fragment's resumePlayer.
 */
package com.jallara.news.podcasts;

import android.view.View;

class PodcastHandlerClickListener implements View.OnClickListener {
  final PodcastFragment fragment;

  PodcastHandlerClickListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.resumePlayer();
  }
}
