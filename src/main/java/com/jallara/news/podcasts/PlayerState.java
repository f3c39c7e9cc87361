/*
 * Playback states that the player service holds, broadcasts in intents and shows in its
 * notification.
 */
package com.jallara.news.podcasts;

import java.io.Serializable;

public enum PlayerState implements Serializable {
  STOPPED(0), BUFFERING(1), PLAYING(2), PAUSED(3);

  private final int code;

  private PlayerState(int code) {
    this.code = code;
  }
}
