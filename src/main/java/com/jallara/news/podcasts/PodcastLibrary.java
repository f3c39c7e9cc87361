package com.jallara.news.podcasts;

/**
 * Empty class with no fields or methods.
 */
class PodcastPlaceholder {
}
