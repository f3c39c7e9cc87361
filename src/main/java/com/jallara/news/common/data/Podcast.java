package com.jallara.news.common.data;

/**
 * One podcast episode from the API server, read by Gson from the API's JSON.
 */
public class Podcast extends ContentItem {
    private static final long serialVersionUID = 1L;

    /** Length in milliseconds. */
    public long duration;
    /** Size of the audio file in bytes. */
    public long fileSize;
    /** Whether the file is on disk; null until a list row checks. */
    public Boolean downloaded;
}
