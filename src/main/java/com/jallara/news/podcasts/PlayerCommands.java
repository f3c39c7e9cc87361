/*
 * Sends commands to PodcastPlayerService by starting it with an intent whose action names the
 * command: "play", "pause", "resume", "stop", "seek" or "info". Each method builds its intent
 * through createIntent and hands it to startService. play first turns the podcast into a
 * PlayingPodcast, persists it, and attaches it as the "playing_podcast" extra, while seek carries
 * its ratio as "seek_position".
 */
package com.jallara.news.podcasts;

import android.content.Context;
import android.content.Intent;

import com.jallara.news.common.data.Podcast;

public class PlayerCommands {

    static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction(action);
        return intent;
    }

    static void requestInfo(Context context) {
        sendAction(context, "info");
    }

    /**
     * The ratio is passed on exactly as given, with no clamping here.
     */
    static void seek(Context context, float ratio) {
        Intent intent = createIntent(context, "seek");
        intent.putExtra("seek_position", ratio);
        context.startService(intent);
    }

    /*
     * Public API
     */
    public static void play(Context context, Podcast podcast) {
        PlayingPodcast playingPodcast = PlayingPodcast.fromPodcast(podcast);
        playingPodcast.persist(context);

        Intent intent = createIntent(context, "play");
        intent.putExtra("playing_podcast", playingPodcast);
        context.startService(intent);
    }

    static void pause(Context context) {
        sendAction(context, "pause");
    }

    private static void sendAction(Context context, String action) {
        Intent intent = createIntent(context, action);
        context.startService(intent);
    }

    static void resume(Context context) {
        sendAction(context, "resume");
    }

    static void stop(Context context) {
        sendAction(context, "stop");
    }
}
