/*
 * A common read-only view of a content item: title, source, image, link and publication time.
 */
package com.jallara.news.common.data;

public interface GenericContent {
    String getTitle();
    String getSource();
    String getImageUrl();
    String getLink();
    long getPubDate();
}
