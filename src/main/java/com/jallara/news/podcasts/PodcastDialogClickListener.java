/*
 * Dialog button handler that starts playing the podcast it was built with, via ContentListHelper
 * in the fragment's context. Which button was pressed is ignored.
 */
package com.jallara.news.podcasts;

import android.content.DialogInterface;

import com.jallara.news.common.data.Podcast;
import com.jallara.news.common.ui.ContentListHelper;

class PodcastDialogClickListener implements DialogInterface.OnClickListener {
  final PodcastFragment fragment;
  final Podcast podcast;

  PodcastDialogClickListener(PodcastFragment fragment, Podcast podcast) {
    this.fragment = fragment;
    this.podcast = podcast;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ContentListHelper.playPodcast(fragment.getContext(), this.podcast);
  }
}
