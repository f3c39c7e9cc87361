package com.jallara.news.common.data;

import java.io.Serializable;

/**
 * One podcast episode from the API server. Gson reads it from the API's JSON, so the field
 * names are the JSON keys.
 */
public class Podcast implements GenericContent, Serializable {
    private static final long serialVersionUID = 1L;

    private String link;
    private String title;
    private String source;
    private String imageUrl;
    private long pubDate;

    /** Length in milliseconds. */
    public long duration;
    /** Size of the audio file in bytes. */
    public long fileSize;
    /** Whether the file is on disk; null until a list row checks. */
    public Boolean downloaded;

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
