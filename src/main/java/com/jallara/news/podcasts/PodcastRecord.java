package com.jallara.news.podcasts;

/**
 * One track row of the media store, a plain field holder with no behavior.
 */
class PodcastRecord {
    int id;

    String album;

    String artist;

    String title;

    int albumId;

    String path;
}
