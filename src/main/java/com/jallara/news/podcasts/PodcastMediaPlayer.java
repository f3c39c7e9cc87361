/*
 * A MediaPlayer that plays the downloaded copy of a path when one exists, while getDataSource
 * still returns the path exactly as passed.
 */
package com.jallara.news.podcasts;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class PodcastMediaPlayer extends MediaPlayer {
    private String dataSource;

    String getDataSource() {
        return dataSource;
    }


    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
        // Looked up under the same hashed name that PodcastFiles uses for downloads.
        File local = PodcastFiles.getLocalFile(path);
        if (local.exists()) {
            super.setDataSource(local.getAbsolutePath());
            Log.v("PodcastPlayer", "Using local path: " + local);
        } else {
            super.setDataSource(path);
        }
    }
}
