package com.jallara.news.podcasts;

/**
 * Whatever started a media scan; MediaScanListener keeps it as its owner.
 */
interface MediaScanOwner {}
