package com.jallara.news.podcasts;

/**
 * Plain field holder with no behavior.
 */
class PodcastRecord {
    int position;

    String link;

    String source;

    String title;

    int count;

    String imageUrl;
}
