/*
 * Ties a swipe-to-refresh layout to one WebViewActivity instance, held for the listener's whole
 * lifetime.
 */
package com.jallara.news.common.ui;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Forwards each swipe-to-refresh gesture to WebViewActivity.loadArticle().
 */
class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  final WebViewActivity activity;

  SwipeRefreshListener(WebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRefresh() {
    activity.loadArticle();
  }
}
