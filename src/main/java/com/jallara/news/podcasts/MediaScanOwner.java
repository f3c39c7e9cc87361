package com.jallara.news.podcasts;

/**
 * Declares no fields or methods.
 */
class PodcastPlaceholder2 {}
