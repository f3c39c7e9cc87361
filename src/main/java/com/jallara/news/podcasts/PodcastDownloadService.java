package com.jallara.news.podcasts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.util.FileUtil;

import com.jallara.news.R;
import com.jallara.news.common.data.Podcast;
import com.jallara.news.home.HomeActivity;
import com.jallara.news.settings.AppSettings;

import java.io.File;
import java.net.URL;

/**
 * Service that downloads podcasts on request.
 *
 */
public class PodcastDownloadService extends Service {

    private static final String TAG = "PodcastDownloadService";

    private static final String ACTION_DOWNLOAD = "download";

    private static final String ACTION_CANCEL = "cancel";

    /**
     * Channel shared by the progress, completion and failure notifications.
     */
    private static final String ID_PODCAST_NOTIFICATION = "right_news_podcast_download";

    /**
     * Also the id passed to startForeground. Completion and failure notices use their own ids, so
     * they remain separate.
     */
    private static final int NOTIFICATION_DOWNLOAD_ID = 102;

    private static final int NOTIFICATION_COMPLETE_ID = 103;

    private static final int NOTIFICATION_FAILED_ID = 104;

    /**
     * Bound to the HandlerThread looper created in onCreate, so downloads run there one at a time.
     */
    private DownloadHandler downloadHandler;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder  notificationBuilder;

    /**
     * Set only after startForeground succeeds, so a failed attempt is retried on the next start
     * command.
     */
    private boolean inForeground;

    /**
     * Set by the cancel action and read on the download thread through DownloadProgressListener.
     * It also suppresses result notices.
     */
    private volatile boolean cancelled = false;

    private static final CharSequence notificationName = "Podcast Download";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Background priority keeps downloads from competing with the UI thread.
        HandlerThread thread = new HandlerThread(
                "PodcastDownloaderThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        downloadHandler = new DownloadHandler(looper);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.v(TAG, "PodcastDownloadService started");
    }

    @Override
    public void onDestroy() {
        downloadHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because this returns START_NOT_STICKY, the system does not restart the service with a
        // null intent.
        String action = intent.getAction();
        Log.v(TAG, "Received action: " + action);

        // Notification channels exist from API 26. Creating an existing channel id again only
        // updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =
                    new NotificationChannel(ID_PODCAST_NOTIFICATION, notificationName, importance);
            // Silent, because the progress notice is reposted at each percent change.
            channel.setSound(null, null);
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            } else {
                Log.e(TAG, "Cannot acquire notification manager.");
            }
        }

        if (!inForeground) {
            startForegroundNotification();
        }

        if (ACTION_DOWNLOAD.equals(action)) {
            // The message carries only the action; handleMessage ignores it and drains the whole
            // queue.
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            Message msg = downloadHandler.obtainMessage();
            msg.setData(bundle);
            downloadHandler.sendMessage(msg);
        } else if (ACTION_CANCEL.equals(action)) {
            // Empties the queue so no further podcast starts. The running download sees the flag
            // through isCancelled. The message stops the service once the handler is done, also
            // when nothing was running.
            PodcastQueue.getInstance().clear();
            cancelled = true;
            downloadHandler.sendEmptyMessage(0);
        }

        return START_NOT_STICKY;
    }

    /**
     * Enqueues a download for a given podcast.
     *
     * @param context app context.
     * @param podcast podcast to download.
     */
    static void enqueueDownload(Context context, Podcast podcast) {
        // Queued before the start command, so the download thread finds it when the message
        // arrives.
        PodcastQueue.getInstance().add(podcast);

        Intent intent = buildActionIntent(context, ACTION_DOWNLOAD);
        context.startService(intent);
    }

    private static Intent buildActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PodcastDownloadService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Downloads podcast at low priority thread.
     *
     * @param context app context.
     * @param podcast podcast to download.
     * @param progressListener the progress listener.
     * @return true if download was successful.
     */
    static boolean downloadPodcast(
            Context context, Podcast podcast, FileUtil.ProgressListener progressListener) {

        // Stays null until the target is known, so the catch only deletes a file this call aimed
        // at.
        File targetFile = null;
        boolean success;
        try {
            URL url = new URL(podcast.getLink());
            targetFile = PodcastFiles.getFileForPodcast(podcast);
            success = FileUtil.download(url, targetFile, progressListener);

            if (success) {
                recordDownloadedPodcast(context, podcast, targetFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download podcast", e);
            if (targetFile != null) {
                boolean deleted = targetFile.delete();
                if (!deleted) {
                    Log.e(TAG, "Cannot delete failed download at " + targetFile);
                }
            }
            success = false;
        }

        return success;
    }

    private static void recordDownloadedPodcast(Context context, Podcast podcast, File targetFile) {
        PodcastLibrary.getInstance().add(context, podcast, targetFile);
    }

    private Notification buildProgressNotification() {
        PendingIntent springboardPendingIntent = buildHomePendingIntent();
        Intent cancelIntent = buildActionIntent(this, ACTION_CANCEL);
        PendingIntent cancelPendingIntent =
                PendingIntent.getService(this, 0, cancelIntent, 0);
        notificationBuilder = new NotificationCompat.Builder(this, ID_PODCAST_NOTIFICATION);
        notificationBuilder.setContentTitle(getString(R.string.title_podcast_download));
        notificationBuilder.setContentText(getString(R.string.label_download_in_progress));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_download);
        notificationBuilder.setContentIntent(springboardPendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.addAction(R.drawable.ic_stat_stop, getString(R.string.action_cancel),
                cancelPendingIntent);
        return notificationBuilder.build();
    }

    private PendingIntent buildHomePendingIntent() {
        Intent launchIntent = new Intent(this, HomeActivity.class);
        // HomeActivity switches to the podcast section on this action, in onCreate and
        // onNewIntent.
        launchIntent.setAction("podcastFragment");
        return PendingIntent.getActivity(this, 0, launchIntent, 0);
    }

    private static void broadcastDownloadComplete(Context context) {
        // Announce the finished download so that interested components can update their contents.
        Intent intent = new Intent("downloadComplete");
        context.sendBroadcast(intent);
    }

    private void showDownloadComplete(Podcast podcast) {
        // Show notification to allow user to play the newly downloaded podcast.
        PendingIntent playPendingIntent;
        // Completion notices share id 103, so a newer one replaces the older. FLAG_UPDATE_CURRENT
        // likewise refreshes the extras of the request-code-0 PendingIntent for the latest
        // podcast.
        if (AppSettings.isInternalPodcastPlayer(this)) {
            PlayingPodcast playingPodcast = PlayingPodcast.fromPodcast(podcast);
            Intent startPlayingIntent = PlayerCommands.createIntent(this, "play");
            startPlayingIntent.putExtra("playing_podcast", playingPodcast);
            playPendingIntent = PendingIntent.getService(this, 0, startPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            File file = PodcastFiles.getFileForPodcast(podcast);
            Uri podcastUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                podcastUri = MediaHelper.findTrackUriWithRetry(this, file.toString());
            }
            if (podcastUri == null) {
                podcastUri = Uri.fromFile(file);
            }
            Intent playIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
            playIntent.setAction(Intent.ACTION_VIEW);
            playIntent.setDataAndType(podcastUri, "audio/mp3");
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            playPendingIntent = PendingIntent.getActivity(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Clears the progress notice so only the result notice remains.
        notificationManager.cancel(NOTIFICATION_DOWNLOAD_ID);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), ID_PODCAST_NOTIFICATION);
        notificationBuilder.setContentTitle(podcast.getTitle());
        notificationBuilder.setContentText(getString(R.string.label_download_complete));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_download);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(playPendingIntent);
        notificationManager.notify(NOTIFICATION_COMPLETE_ID, notificationBuilder.build());
    }

    private void showDownloadFailed(Podcast podcast) {
        // Show notification about the failed download.

        notificationManager.cancel(NOTIFICATION_DOWNLOAD_ID);

        PendingIntent podcastPendingIntent = buildHomePendingIntent();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), ID_PODCAST_NOTIFICATION);
        notificationBuilder.setContentTitle(podcast.getTitle());
        notificationBuilder.setContentText(getString(R.string.label_download_failed));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_warning);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(podcastPendingIntent);
        notificationManager.notify(NOTIFICATION_FAILED_ID, notificationBuilder.build());
    }

    /**
     * A failure is only logged; downloads still run, but without foreground status.
     */
    private void startForegroundNotification() {
        try {
            Notification notification = buildProgressNotification();
            startForeground(NOTIFICATION_DOWNLOAD_ID, notification);
            inForeground = true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot start sevice in foreground", e);
        }
    }

    /** Listens to download progress. */
    private class DownloadProgressListener implements FileUtil.ProgressListener {

        /**
         * Starts at -1 so the first report, even 0, posts a notice.
         */
        private int lastProgress = -1;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void onProgress(int progress) {
            // Reposting only on change limits notify calls to one per distinct percent value.
            if (lastProgress != progress) {
                lastProgress = progress;
                notificationBuilder.setProgress(100, progress, false);

                int queueSize = PodcastQueue.getInstance().size();
                String text;
                // While more podcasts wait, the text shows their count. At 100% with an empty
                // queue, the bar is removed and the text reads complete.
                if (queueSize > 0) {
                    text = String.format(getString(R.string.label_queue_size), queueSize);
                } else {
                    if (progress < 100) {
                        text = getString(R.string.label_download_in_progress);
                    } else {
                        text = getString(R.string.label_download_complete);
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setAutoCancel(true);
                    }
                }
                notificationBuilder.setContentText(text);

                notificationManager.notify(NOTIFICATION_DOWNLOAD_ID, notificationBuilder.build());
            }
        }
    }

    private final class DownloadHandler extends Handler {
        DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Podcast nextToDownload;
            // Drains the queue, including podcasts added while earlier ones download. Each
            // download call returns before the next starts.
            while ((nextToDownload = PodcastQueue.getInstance().poll()) != null) {
                // A cancel counts for the download it meets, not for those queued after it.
                cancelled = false;
                boolean success = downloadPodcast(
                        getApplicationContext(), nextToDownload, new DownloadProgressListener());
                // After a cancel, the download that was running gets neither a broadcast nor a
                // result notice.
                if (!cancelled) {
                    if (success) {
                        broadcastDownloadComplete(getApplicationContext());
                        showDownloadComplete(nextToDownload);
                    } else {
                        showDownloadFailed(nextToDownload);
                    }
                }
            }

            stopSelf();
        }
    }
}
