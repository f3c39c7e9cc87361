/*
 * Seek bar listener that forwards only user drags to the fragment, as progress divided by 100 (50
 * becomes 0.5). Progress set from code is ignored, so refreshing the bar never triggers a seek.
 */
package com.jallara.news.podcasts;

import android.widget.SeekBar;

class PodcastSeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final PodcastFragment fragment;

  PodcastSeekBarListener(PodcastFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser) {
      fragment.seekPlayer((float) progress / 100);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
