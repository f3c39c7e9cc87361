/*
 * Presents the page a WebViewActivity currently shows as GenericContent, reading title and link
 * from its web view on every call; image, date and source are fixed.
 */
package com.jallara.news.common.ui;

import com.jallara.news.common.data.GenericContent;

class WebViewContent implements GenericContent {
  final WebViewActivity activity;

  WebViewContent(WebViewActivity activity) {
    this.activity = activity;
  }
  @Override
  public String getTitle() {
    return activity.webView.getTitle();
  }

  @Override
  public String getImageUrl() {
    return null;
  }

  @Override
  public String getLink() {
    return activity.webView.getUrl();
  }

  @Override
  public long getPubDate() {
    return 0;
  }

  @Override
  public String getSource() {
    return "";
  }
}
