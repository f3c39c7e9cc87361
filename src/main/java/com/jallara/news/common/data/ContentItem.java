/*
 * Holds the fields that articles and podcasts share behind GenericContent's getters, each with a
 * setter. Gson fills the private fields directly, matching them by name to JSON keys, and the
 * class is Serializable so whole items can go through Java serialization.
 */
package com.jallara.news.common.data;

import java.io.Serializable;

/**
 * What articles and podcasts share: the fields of {@link GenericContent}, named as the API's JSON
 * keys that Gson reads them from.
 */
public abstract class ContentItem implements GenericContent, Serializable {
    /**
     * A fixed value keeps already serialized items readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String link;
    private String title;
    private String source;
    private String imageUrl;
    /**
     * Stays 0 when the JSON has no pubDate key.
     */
    private long pubDate;

    @Override
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }
}
