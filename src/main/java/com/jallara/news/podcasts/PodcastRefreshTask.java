/*
 * Timer task that calls PlayerCommands.requestInfo with its stored context each time it runs, on
 * the Timer's thread.
 */
package com.jallara.news.podcasts;

import android.content.Context;

import java.util.TimerTask;

class PodcastRefreshTask extends TimerTask {
  final PodcastFragment fragment;
  final Context context;

  PodcastRefreshTask(PodcastFragment fragment, Context context) {
    this.fragment = fragment;
    this.context = context;
  }

  @Override
  public void run() { PlayerCommands.requestInfo(context); }
}
