package com.jallara.news.podcasts;

import android.content.Context;

import com.jallara.news.common.data.Podcast;

import java.util.TimerTask;

/**
 * One-shot Timer job that runs updateAlbumArt for a single MediaStore track.
 */
final class AlbumArtTask extends TimerTask {
  final Context context;
  final long trackId;
  final Podcast podcast;

  AlbumArtTask(Context context, long trackId, Podcast podcast) {
    this.context = context;
    this.trackId = trackId;
    this.podcast = podcast;
  }

  @Override
  public void run() {
    MediaHelper.updateAlbumArt(context, trackId, podcast);
  }
}
