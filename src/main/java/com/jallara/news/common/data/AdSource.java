/*
 * The ad networks an Ad entry can name as its source.
 */
package com.jallara.news.common.data;

public enum AdSource {
    ADMOB,
    AMAZON,
    MOPUB
}
