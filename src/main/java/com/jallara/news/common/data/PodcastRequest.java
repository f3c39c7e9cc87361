/*
 * Holds a single mutable query string for podcast requests.
 */
package com.jallara.news.common.data;

public class PodcastRequest {
    public String query;
}
