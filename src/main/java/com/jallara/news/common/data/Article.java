package com.jallara.news.common.data;

/**
 * One article from the API server or the local store, read by Gson from the API's JSON; the flags
 * tell the article's kind.
 */
public class Article extends ContentItem {
    private static final long serialVersionUID = 1L;

    public boolean isNews;
    public boolean isCommentary;
    public boolean isVideo;
}
