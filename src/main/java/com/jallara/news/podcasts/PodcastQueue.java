/*
 * Process-wide FIFO of podcasts, created on the first getInstance. add appends, poll removes and
 * returns the head (or null when empty), and clear empties it.
 */
package com.jallara.news.podcasts;

import com.jallara.news.common.data.Podcast;
import com.jallara.news.common.data.PodcastList;

class PodcastQueue {
  private static PodcastQueue instance;
  private PodcastList podcasts;

  private PodcastQueue() {
    podcasts = new PodcastList();
  }

  public static PodcastQueue getInstance() {
    if (instance == null)
      instance = new PodcastQueue();
    return instance;
  }

  void clear() {
    podcasts.clear();
  }

  void add(Podcast podcast) {
    podcasts.add(podcast);
  }

  Podcast poll() {
    if (podcasts.size() > 0) {
      return podcasts.remove(0);
    } else {
      return null;
    }
  }

  public int size() {
    return podcasts.size();
  }
}
