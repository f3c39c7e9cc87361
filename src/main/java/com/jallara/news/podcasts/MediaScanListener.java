package com.jallara.news.podcasts;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.jallara.news.common.data.Podcast;

/**
 * Hands the uri from a finished media scan to MediaHelper for this podcast. The scanner passes a
 * null uri when the scan fails, and then there is no entry to fill in.
 */
class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final MediaScanOwner owner;
    final Context context;
    final Podcast podcast;

    MediaScanListener(MediaScanOwner owner, Context context, Podcast podcast) {
        this.owner = owner;
        this.context = context;
        this.podcast = podcast;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null) {
            MediaHelper.updateMediaStore(context, podcast, uri);
        }
    }
}
