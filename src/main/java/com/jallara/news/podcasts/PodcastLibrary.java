package com.jallara.news.podcasts;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.jallara.news.common.data.Podcast;

import java.io.File;

/**
 * Adds finished downloads to the device's media library: the file goes to the media scanner, whose
 * MediaScanListener then fills in the podcast's media store entry.
 */
class PodcastLibrary implements MediaScanOwner {
    private static PodcastLibrary instance;

    static synchronized PodcastLibrary getInstance() {
        if (instance == null) {
            instance = new PodcastLibrary();
        }
        return instance;
    }

    void add(Context context, Podcast podcast, File file) {
        MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()},
                new String[] {"audio/mpeg"}, new MediaScanListener(this, context, podcast));
    }
}
