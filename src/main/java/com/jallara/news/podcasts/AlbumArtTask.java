/*
 * One-shot timer task that refreshes a media store track's album art from its podcast through
 * MediaHelper.updateAlbumArt. It then cancels the Timer it runs on, so that Timer's thread ends
 * after this single run.
 */
package com.jallara.news.podcasts;

import android.content.Context;

import com.jallara.news.common.data.Podcast;

import java.util.Timer;
import java.util.TimerTask;

final class AlbumArtTask extends TimerTask {
  final Context context;
  final long trackId;
  final Podcast podcast;
  final Timer timer;

  AlbumArtTask(Context context, long trackId, Podcast podcast, Timer timer) {
    this.context = context;
    this.trackId = trackId;
    this.podcast = podcast;
    this.timer = timer;
  }

  @Override
  public void run() {
    MediaHelper.updateAlbumArt(context, trackId, podcast);
    timer.cancel();
  }
}
