/*
 * Maps podcasts to files. A download goes in AppSettings.getRightNewsDir() under a name made from
 * the hash of the podcast link, and album art goes in the album art directory under a name made
 * from the hash of the image URL. It also compares podcasts by link and formats durations.
 */
package com.jallara.news.podcasts;

import android.content.Context;

import com.jallara.news.common.data.Podcast;
import com.jallara.news.settings.AppSettings;

import app.util.TimeFormat;

import java.io.File;

public class PodcastFiles {
    public static File getPodcastFile(Context context, Podcast podcast) {
        String name = Integer.toHexString(podcast.getImageUrl().hashCode());
        File directory = AppSettings.getAlbumArtDir(context);
        return new File(directory, name);
    }

    static File getLocalFile(String path) {
        File directory = AppSettings.getRightNewsDir();
        return new File(directory, fileName(path));
    }

    static String formatDuration(Podcast podcast) {
        return TimeFormat.formatDuration((podcast).duration);
    }

    static boolean isSamePodcast(Podcast podcast1, Podcast podcast2) {
        return podcast1 != null && podcast2 != null
                && podcast1.getLink() != null && podcast1.getLink().equals(podcast2.getLink());
    }

    public static File getFileForPodcast(Podcast podcast) {
        return PodcastFiles.getLocalFile(podcast.getLink());
    }

    /**
     * Integer.toHexString prints a negative hash in two's complement, so a hashCode of -1 gives
     * "ffffffff.mp3".
     */
    private static String fileName(String podcastLink) {
        return Integer.toHexString(podcastLink.hashCode()) + ".mp3";
    }
}
