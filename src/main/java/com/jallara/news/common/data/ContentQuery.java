/*
 * Splits a search phrase into lowercase words and matches any content that contains one of them.
 */
package com.jallara.news.common.data;

import java.util.ArrayList;

public class ContentQuery {
    /**
     * Splits on any non-word character or underscore, so "Bitcoin_price up!" yields bitcoin, price
     * and up, and empty pieces are dropped.
     */
    private static final String SPLIT_PATTERN = "\\W|_";
    private final String searchPhrase;
    private final ArrayList<String> words = new ArrayList<>();

    public ContentQuery(String phrase) {
        searchPhrase = phrase;
        for (String word : searchPhrase.split(SPLIT_PATTERN)) {
            if (word != null && !"".equals(word)) {
                words.add(word.toLowerCase());
            }
        }
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    /**
     * Case-insensitive substring test that is true if any word occurs anywhere, so "up" also
     * matches "uptime". Null content, or a phrase with no words, gives false.
     */
    public boolean matches(String content) {
        if (content != null) {
            content = content.toLowerCase();
            for (String word : words) {
                if (content.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }
}
