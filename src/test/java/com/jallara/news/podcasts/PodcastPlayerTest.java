/*
 * Drives the podcast list in HomeActivity through play, pause, seek while paused, resume,
 * switching to another podcast, swipe-to-stop and the external player setting, checking the player
 * bar and the notification at each step. Robolectric only records the service intents that row
 * taps and bar buttons start, so nextService pulls the wanted intent from that record and send
 * hands it to one service instance built by the test. The service field links the two: it is set
 * from the first play intent, and every later send goes to that instance. Row taps, commands and
 * checks have to stay in this order, since each step waits on the state the previous command left.
 */
package com.jallara.news.podcasts;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerTest {
    /**
     * Its shadow keeps the queue of started service intents that started and nextService drain,
     * and the default preferences the last step writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned after the first play intent; send calls straight into it, so no command may be sent
     * before that.
     */
    private PodcastPlayerService service;

    @Test
    public void playsPausesSeeksSwitchesAndStopsFromTheList() throws Exception {
        TestEnv.server();
        // Five minutes, so that the test clock's steps barely move the position.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        // The action "podcastFragment" opens the podcast list, which is why the content fragment
        // can be cast to PodcastFragment; the notification's content intent carries the same
        // action.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).setAction("podcastFragment")).setup().visible().get();
        PodcastFragment fragment = (PodcastFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Rows 0 and 1 are tapped later, so the list must hold more than a handful of items before
        // going on.
        TestEnv.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5);
        // Runs main-looper work due in the next 100 ms before rows are looked up among the list's
        // children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Play: the row's tap goes to the player service, whose broadcasts show the bar.
        row(list, 0).itemView.performClick();
        // Drains the started-service queue up to the first play intent; intents queued before it
        // are dropped.
        Intent play = nextService("play");
        // create() runs only onCreate; the play command itself still has to be delivered with
        // send.
        ServiceController<PodcastPlayerService> controller =
                Robolectric.buildService(PodcastPlayerService.class, play).create();
        service = controller.get();
        send(play);
        View bar = fragment.playerContainer;
        TextView title = bar.findViewById(R.id.player_title);
        View pause = bar.findViewById(R.id.action_pause);
        View resume = bar.findViewById(R.id.action_resume);
        SeekBar seekBar = bar.findViewById(R.id.player_seek_bar);
        TestEnv.until(() -> bar.getVisibility() == View.VISIBLE && pause.getVisibility() == View.VISIBLE);
        // The bar title comes from the first row's podcast.
        assertEquals("Morning Briefing: 16 December", title.getText().toString());
        assertEquals(View.GONE, resume.getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 101, which later checks read again and
        // expect gone after the stop.
        Notification notification = shadowOf(nm).getNotification(101);
        assertEquals("Daily Planet", shadowOf(notification).getContentTitle().toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        // Tapping the notification reopens the list through the same action the test used to open
        // it.
        assertEquals("podcastFragment", shadowOf(notification.contentIntent).getSavedIntent().getAction());

        // Pause, seek to the middle while paused, resume: the progress ticks report the position.
        // The pause waits for the first tick (200 ms in), which reads the player's duration.
        TextView remaining = bar.findViewById(R.id.player_time_remaining);
        // With a 300000 ms (5:00) duration, the remaining time reads 5:00 or 4:xx once a tick has
        // read the duration, so either leading digit passes.
        TestEnv.until(() -> remaining.getText().toString().matches("[45]:\\d\\d"));
        pause.performClick();
        send(nextService("pause"));
        TestEnv.until(() -> resume.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
        assertEquals("Resume", shadowOf(nm).getNotification(101).actions[0].title.toString());
        // Calls the listener as a user drag to 50 (fromUser true); that is what makes the fragment
        // start the seek intent taken next.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        send(nextService("seek"));
        resume.performClick();
        send(nextService("resume"));
        // The five-minute length keeps the progress ticks reporting 50 after the resume, which
        // shows the seek reached the player.
        TestEnv.until(() -> pause.getVisibility() == View.VISIBLE && seekBar.getProgress() == 50);

        // Another podcast asks first, "yes" plays it; the one playing does not ask.
        row(list, 1).itemView.performClick();
        // Tapping a different podcast while one plays shows a confirmation dialog and starts
        // nothing yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // started() drains the whole queue, so this confirms no play intent was queued before the
        // answer.
        assertFalse(started().contains("play"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work from the dialog button run before looking for the play intent.
        shadowOf(Looper.getMainLooper()).idle();
        send(nextService("play"));
        TestEnv.until(() -> "The Harbour Hour: bridges and boats".equals(title.getText().toString()));
        // Tapping the podcast now playing opens no new dialog: the latest dialog is still the old
        // one.
        row(list, 1).itemView.performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // The tap still queues a play intent; this consumes it, and fails if it is missing,
        // without sending it to the service.
        nextService("play");

        // Swiping the bar away stops the player: bar gone, notification gone, service stopped.
        swipe(bar);
        TestEnv.until(() -> bar.getVisibility() == View.GONE);
        send(nextService("stop"));
        // The stop command makes the service stop itself; the notification must be cancelled with
        // it.
        TestEnv.until(() -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(101));
        // Destroyed, it leaves no handler thread behind.
        Thread handlerThread = ((Handler) ReflectionHelpers.getField(service, "playerHandler")).getLooper().getThread();
        controller.destroy();
        // Waits at most 5 seconds, so a thread that never quits fails the next assertion instead
        // of hanging the test.
        handlerThread.join(5000);
        assertFalse(handlerThread.isAlive());

        // With the external player setting, the tap hands the link to a player app.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_PODCAST_PLAYER), "external").commit();
        // With "external" stored, the row tap starts an activity instead of a service.
        row(list, 0).itemView.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://news-api.example/audio/morning-briefing-2026-12-16.mp3"), view.getData());
        assertEquals("audio/mp3", view.getType());
    }

    /**
     * Delivers a command with flags 0 and start id 1 each time, on the test thread, to the one
     * instance in the service field.
     */
    private void send(Intent command) {
        service.onStartCommand(command, 0, 1);
    }

    /**
     * Sends the gesture to the bar's parent, so the parent's touch handling sees a drag across the
     * bar: down at x 10, a move every 30 px up to the bar's width (a 90 px bar gets moves at 30,
     * 60 and 90), each stamped x ms after the down, then up at the full width 1000 ms after it.
     */
    private void swipe(View bar) {
        View parent = (View) bar.getParent();
        // Vertical middle of the bar in the parent's coordinates, since the events go to the
        // parent.
        float y = bar.getTop() + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x <= bar.getWidth(); x += 30) {
            parent.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        // Idles two seconds so the dismissal and anything it posts finish before the caller checks
        // the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Returns the index-th PodcastViewHolder among the attached children, in child order, so rows
     * of other holder types are skipped and only rows on screen are found.
     */
    private static PodcastFragment.PodcastViewHolder row(RecyclerView list, int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // The && means index is counted down only on podcast rows; index 1 gives the second
            // podcast row.
            if (holder instanceof PodcastFragment.PodcastViewHolder && index-- == 0) {
                return (PodcastFragment.PodcastViewHolder) holder;
            }
        }
        throw new AssertionError("no row");
    }

    /**
     * Drains the queue completely, so any intent it returns is gone for later nextService calls.
     */
    private List<String> started() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    /**
     * Pops intents until one has the action and returns it; non-matching intents are dropped, and
     * an empty queue fails with "no" and the action.
     */
    private Intent nextService(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }
}
