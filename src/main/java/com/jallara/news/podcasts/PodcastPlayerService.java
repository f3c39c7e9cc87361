/*
 * A service that plays one podcast at a time and keeps a notification for it. onStartCommand
 * answers "info" at once with a broadcast. Any other action becomes a message for PlayerHandler,
 * which runs on its own audio-priority thread, so play, resume, pause, stop and seek are handled
 * one at a time off the main thread. The handler owns the media player, the playing podcast and
 * the state. Each state change is broadcast as PLAYER_EVENT and shown in the notification, whose
 * buttons send pause, resume and stop back here. While playback runs, a Timer posts a tick every 2
 * s that saves the position and duration and stops the service once playback has ended.
 */
package com.jallara.news.podcasts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jallara.news.R;
import com.jallara.news.common.data.Podcast;
import com.jallara.news.home.HomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PodcastPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
  private static final String TAG = "PodcastPlayerService";
  /**
   * The same id is used by notify, startForeground and cancel, so they all act on one
   * notification.
   */
  private static final int NOTIFICATION_ID = 101;
  /**
   * Created as a channel on Android O and later, and used by every notification built here.
   */
  private static final String NOTIFICATION_CHANNEL_PODCAST = "right_news_podcast_player";
  private static final CharSequence CHANNEL_NAME = "Podcast Player";

  /**
   * Non-null only while ticks are scheduled; startProgressTimer replaces it and
   * cancelProgressTimer sets it to null.
   */
  private Timer progressTimer;
  private PodcastMediaPlayer mediaPlayer;
  /**
   * Cached copy that getPlayingPodcast reloads from preferences when it is null. Each handled
   * command replaces it, and stopPlayer clears it.
   */
  private PlayingPodcast playingPodcast;
  /**
   * Starts as null; a notification built in that state has only the Cancel action.
   */
  private PlayerState playerState;
  /**
   * Set after the first successful startForeground, so later commands skip it. It stays false
   * while no podcast is available to build a notification.
   */
  private boolean foregroundStarted;

  private PlayerHandler playerHandler;
  NotificationManager notificationManager;

  /**
   * Fires on the Timer's own thread and runs the tick on the handler thread, after any command
   * being handled, so a tick never meets a half-done pause or stop.
   */
  private class ProgressTimerTask extends TimerTask {
    @Override public void run() {
      playerHandler.post(new Runnable() {
        @Override public void run() { onProgressTick(); }
      });
    }
  }

  private final class PlayerHandler extends Handler {
    PlayerHandler(Looper looper) { super(looper);  }

    /**
     * Takes the podcast from the message when a play command carried one, and otherwise uses the
     * cached or stored podcast. With neither, the command is dropped before any player is created.
     */
    @Override
    public void handleMessage(Message message) {
      Bundle data = message.getData();
      String command = data.getString("action");

      PlayingPodcast podcast = null;
      if (data.containsKey("playing_podcast")) {
        podcast = (PlayingPodcast) data.getSerializable("playing_podcast");
      } else {
        podcast = getPlayingPodcast();
      }
      if (podcast == null) {
        Log.e(TAG, "Playing podcast not found");
        return;
      }
      playingPodcast = podcast;

      // A new player never counts as a changed source. For example, if A is playing and play
      // arrives for B, sourceChanged is true, and B is prepared before start.
      boolean newPlayer = mediaPlayer == null;
      boolean sourceChanged = !newPlayer &&
          !podcast.getLink().equals(mediaPlayer.getDataSource());

      if (newPlayer) {
        mediaPlayer = new PodcastMediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      }

      // Play and resume share one path, and both need audio focus first.
      if ("play".equals(command) || "resume".equals(command)) {
        if (!requestAudioFocus()) {
          Log.d(TAG, "Cannot get audio focus");
          return;
        }
        // BUFFERING is broadcast and shown before prepareSource, which can take time.
        setPlayerState(PlayerState.BUFFERING);
        if (sourceChanged && mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        if (newPlayer || sourceChanged) {
          if (!prepareSource(podcast)) {
            Log.e(TAG, "Could not prepare podcast, stopping...");
            setPlayerState(PlayerState.STOPPED);
            return;
          }
          // A saved position is restored only on a new player, for example after the service was
          // recreated with 120000 stored. A source change on a live player starts the new podcast
          // from the beginning.
          if (newPlayer && podcast.getPosition() > 0) {
            mediaPlayer.seekTo((int) podcast.getPosition());
          }
        }
        mediaPlayer.start();
        setPlayerState(PlayerState.PLAYING);
      } else if ("pause".equals(command)) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
        }
        abandonAudioFocus();
        setPlayerState(PlayerState.PAUSED);
        cancelProgressTimer();
        return;
      } else if ("stop".equals(command)) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        abandonAudioFocus();
        stopPlayer();
        cancelProgressTimer();
        return;
      } else if ("seek".equals(command)) {
        if (!requestAudioFocus()) {
          Log.d(TAG, "Cannot get audio focus");
          return;
        }
        // The value is a fraction of the duration, and -1 means no seek. For example, 0.25 with a
        // duration of 3600000 seeks to 900000.
        float seekPosition = data.getFloat("seek_position", -1);
        // A new player, such as after the service restarted, is prepared before it can seek.
        if (newPlayer && !prepareSource(podcast)) {
          setPlayerState(PlayerState.STOPPED);
          return;
        }
        if (seekPosition > -1) {
          long seekMillis = (long) (podcast.duration * seekPosition);
          mediaPlayer.seekTo((int) seekMillis);
        }
        // A seek while paused moves the position without restarting the ticks.
        if (!mediaPlayer.isPlaying()) {
          return;
        }
      } else {
        return;
      }
      // Only play/resume, or a seek while playing, gets here; restarting the timer keeps a single
      // tick schedule.
      startProgressTimer();
    }
  }

  private void abandonAudioFocus() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) {
      audioManager.abandonAudioFocus(this);
    }
  }

  /**
   * Broadcasts the new state and re-posts the notification under the same id. When no podcast is
   * playing, only the broadcast happens.
   */
  private void setPlayerState(PlayerState playerState) {
    this.playerState = playerState;
    broadcastPlayerEvent();
    Notification notification = buildNotification();
    if (notification != null) {
      notificationManager.notify(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Stops and resets the player, then sets the podcast link and prepares it on this thread.
   * Returns false when there is no player or any step throws; the error is logged.
   */
  private boolean prepareSource(PlayingPodcast podcast) {
    boolean result = false;
    try {
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.setDataSource(podcast.getLink());
        mediaPlayer.prepare();
        result = true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to play podcast: " + podcast.getLink(), e);
    }
    return result;
  }

  /**
   * Cancelling stops future ticks, but a tick already posted to the handler can still run. The
   * field becomes null even when cancel throws.
   */
  private void cancelProgressTimer() {
    if (progressTimer != null) {
      try {
        progressTimer.cancel();
        progressTimer.purge();
        Log.v(TAG, "Cancelled timer");
      } catch (Exception e) {
        Log.e(TAG, "Failed to cancel timer", e);
      }
    }
    progressTimer = null;
  }

  /**
   * Returns null when there is no playing podcast. Tapping the notification opens HomeActivity
   * with action "podcastFragment". Pause shows while playing or buffering and Resume while paused.
   * The stop intent is used both for Cancel and for swiping the notification away.
   */
  private Notification buildNotification() {
    Podcast podcast = getPlayingPodcast();
    if (podcast != null) {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.setAction("podcastFragment");
      PendingIntent pendingIntent = PendingIntent.getActivity(this,
          (int) System.currentTimeMillis(), intent, 0);
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_PODCAST);
      builder.setContentTitle(podcast.getSource());
      builder.setContentText(podcast.getTitle());
      builder.setSmallIcon(R.drawable.ic_stat_audio);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setContentIntent(pendingIntent);

      if (playerState == PlayerState.PLAYING || playerState == PlayerState.BUFFERING) {
        PendingIntent action = PendingIntent.getService(this, 0,
            PlayerCommands.createIntent(this, "pause"), 0);
        builder.addAction(R.drawable.ic_stat_pause, "Pause", action);
        builder.setTicker(podcast.getTitle());
      } else if (playerState == PlayerState.PAUSED) {
        PendingIntent action = PendingIntent.getService(this, 0,
            PlayerCommands.createIntent(this, "resume"), 0);
        builder.addAction(R.drawable.ic_stat_play, "Resume", action);
      }

      PendingIntent action = PendingIntent.getService(this, 0,
          PlayerCommands.createIntent(this, "stop"), 0);
      builder.setDeleteIntent(action);
      builder.addAction(R.drawable.ic_stat_stop, "Cancel", action);
      return builder.build();
    }
    return null;
  }

  /**
   * Loads from preferences only when nothing is cached, so a podcast saved before the service was
   * recreated is picked up.
   */
  private PlayingPodcast getPlayingPodcast() {
    if (playingPodcast == null) {
      playingPodcast = PlayingPodcast.load(getApplicationContext());
    }
    return playingPodcast;
  }

  /**
   * Routes the pause through PlayerCommands rather than pausing the player on the calling thread.
   */
  private void pauseForFocusLoss() {
    PlayerCommands.pause(getApplicationContext());
  }

  /**
   * The broadcast carries a null podcast, because the cache and preferences were just cleared.
   * stopSelf then leads to onDestroy.
   */
  private void stopPlayer() {
    cancelProgressTimer();
    playerState = PlayerState.STOPPED;
    playingPodcast = null;
    PlayingPodcast.clear(getApplicationContext());
    broadcastPlayerEvent();

    notificationManager.cancel(NOTIFICATION_ID);
    stopSelf();
  }

  /**
   * True only when focus is granted; a missing AudioManager leaves result 0, which counts as
   * refused.
   */
  private boolean requestAudioFocus() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    int result = 0;
    if (audioManager != null) {
      result = audioManager.requestAudioFocus(this,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  /**
   * The podcast extra can be null, for example after stopPlayer.
   */
  private void broadcastPlayerEvent() {
    PlayingPodcast podcast = getPlayingPodcast();
    Intent intent = new Intent("com.jallara.news.podcasts.PLAYER_EVENT");
    intent.putExtra("playing_podcast", podcast);
    intent.putExtra("player_state", playerState);
    sendBroadcast(intent);
  }

  private void startForegroundNotification() {
    Notification notification = buildNotification();
    if (notification != null) {
      startForeground(NOTIFICATION_ID, notification);
      foregroundStarted = true;
    }
  }


  /**
   * The first tick comes after 200 ms, then every 2000 ms. Any old timer is cancelled first, so
   * only one schedules ticks.
   */
  private void startProgressTimer() {
    cancelProgressTimer();
    progressTimer = new Timer();
    progressTimer.schedule(new ProgressTimerTask(), 200, 2000);
  }

  private void releaseMediaPlayer() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * While playing, records the position and duration. If the player has stopped but the state is
   * still PLAYING, playback ended on its own, so the service stops. In every other case the
   * podcast is saved, including while paused, and a broadcast always follows.
   */
  private void onProgressTick() {
    PlayingPodcast podcast = getPlayingPodcast();
    if (podcast != null) {
      if (mediaPlayer != null)
        if (mediaPlayer.isPlaying()) {
          podcast.setPosition(mediaPlayer.getCurrentPosition());

          try {
            podcast.duration = mediaPlayer.getDuration();
          } catch (Exception e) {
            Log.w(TAG, "Cannot determine podcast duration");
          }
        } else if (playerState == PlayerState.PLAYING) {
          Log.v(TAG, "Player stopped, position " + podcast.getPosition()
              + ", duration " + podcast.duration);
          stopPlayer();
          return;
        }
      podcast.persist(getApplicationContext());
    }
    broadcastPlayerEvent();
  }

  /**
   * Lowers the volume to 10% for a duck, restores full volume on gain, and pauses on a transient
   * or permanent loss. Any other change is ignored; a volume of -1 marks the pause cases.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    String message = null;
    float volume;

    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        message = "Lost audio focus due to notification";
        volume = 0.1F;
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        message = "Lost audio focus (transient)";
        volume = -1;
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        message = "Lost audio focus";
        volume = -1;
        break;

      case AudioManager.AUDIOFOCUS_GAIN:
        message = "Gained audio focus";
        volume = 1.0f;
        break;

      default:
        return;
    }

    Log.v(TAG, message);

    if (volume > -1) {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        mediaPlayer.setVolume(volume, volume);
      }
    } else {
      pauseForFocusLoss();
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Commands are handled on this thread, so they never block the main thread.
   */
  @Override
  public void onCreate() {
    HandlerThread thread = new HandlerThread("PodcastPlayerThread",
        Process.THREAD_PRIORITY_AUDIO);
    thread.start();

    Looper serviceLooper = thread.getLooper();
    playerHandler = new PlayerHandler(serviceLooper);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Log.v(TAG, "PodcastPlayerService started");
  }

  /**
   * The timer is cancelled and the looper quit before the player is released, so no tick or
   * command touches it afterwards. STOPPED is broadcast last.
   */
  @Override
  public void onDestroy() {
    cancelProgressTimer();
    // Commands still queued are dropped, not run against the released player.
    playerHandler.getLooper().quit();
    releaseMediaPlayer();
    abandonAudioFocus();
    setPlayerState(PlayerState.STOPPED);
    Log.v(TAG, "PodcastPlayerService stopped");
  }

  /**
   * On Android O and later, the channel is created on every call, with its sound turned off.
   * "info" only broadcasts. Every other action first starts foreground once, then queues a message
   * with the action, plus the podcast for play or the fraction for seek.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    Log.v(TAG, "Received action: " + action);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
        new NotificationChannel(NOTIFICATION_CHANNEL_PODCAST,
            CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.setSound(null,null);
      NotificationManager notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(notificationChannel);
      } else {
        Log.e(TAG, "Cannot acquire notification manager.");
      }
    }

    if ("info".equals(action)) {
      broadcastPlayerEvent();
    } else {
      if (!foregroundStarted) {
        startForegroundNotification();
      }
      Bundle data = new Bundle();
      data.putString("action", action);
      if ("play".equals(action)) {
        PlayingPodcast podcast =
            (PlayingPodcast) intent.getSerializableExtra("playing_podcast");
        Log.v(TAG, "Received podcast: " + podcast.getTitle());
        data.putSerializable("playing_podcast", podcast);
      }
      if ("seek".equals(action)) {
        float position = intent.getFloatExtra("seek_position", -1);
        Log.v(TAG, "Will seek position: " + position);
        data.putFloat("seek_position", position);
      }

      Message message = playerHandler.obtainMessage();
      message.setData(data);
      playerHandler.sendMessage(message);
    }
    // The system does not recreate the service after killing it unless new start intents are
    // pending.
    return START_NOT_STICKY;
  }
}
