/*
 * When the player panel is swiped away, hides the fragment's player container and issues
 * PlayerCommands.stop with the fragment's context. Drag state changes are ignored.
 */
package com.jallara.news.podcasts;

import android.support.design.widget.SwipeDismissBehavior;
import android.view.View;

class PodcastSwipeDismissListener implements SwipeDismissBehavior.OnDismissListener {
  final PodcastFragment fragment;

  PodcastSwipeDismissListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onDragStateChanged(int state) {}

  @Override
  public void onDismiss(View view) {
    fragment.playerContainer.setVisibility(View.GONE);
    PlayerCommands.stop(fragment.getContext());
  }
}
