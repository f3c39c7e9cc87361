/*
 * A Podcast copy that also carries a playback position. The current one is stored as Gson JSON
 * under one key in a private preferences file, so the player service can reload it after being
 * recreated.
 */
package com.jallara.news.podcasts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.jallara.news.common.data.Podcast;

class PlayingPodcast extends Podcast {
  private long position;

  long getPosition() { return position; }

  void setPosition(long position) {
    this.position = position;
  }

  /**
   * Copies link, title, source, image URL, publication date, duration and file size; position
   * starts at 0.
   */
  static PlayingPodcast fromPodcast(Podcast pod) {
    PlayingPodcast podcast = new PlayingPodcast();
    podcast.setLink(pod.getLink());
    podcast.setTitle(pod.getTitle());
    podcast.setSource(pod.getSource());
    podcast.setImageUrl(pod.getImageUrl());
    podcast.setPubDate(pod.getPubDate());
    podcast.duration = pod.duration;
    podcast.fileSize = pod.fileSize;
    return podcast;
  }

  void persist(Context context) {
    PlayingPodcast.save(context, this);
  }

  /**
   * Stores a null string, which load treats like a missing key and returns null.
   */
  static void clear(Context context) {
    PlayingPodcast.save(context, null);
  }

  private static void save(Context context, PlayingPodcast podcast) {
    String json = (podcast != null) ? (new Gson()).toJson(podcast) : null;
    // apply updates the in-memory preferences at once and writes to disk later, so a load right
    // after a save sees the new value.
    getPrefs(context).edit()
        .putString("playingPodcast", json)
        .apply();
  }

  /**
   * Returns null both when nothing is stored and when the JSON can't be parsed.
   */
  static PlayingPodcast load(Context context) {
    String json = getPrefs(context).getString("playingPodcast", null);
    if (json != null) {
      try {
        Gson gson = new Gson();
        return gson.fromJson(json, PlayingPodcast.class);
      } catch (Exception e) {
        Log.e("PlayingPodcast", "Cannot deserialize PlayingPodcast");
        return null;
      }
    } else {
      return null;
    }
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("PodcastPlayerState", Context.MODE_PRIVATE);
  }
}
