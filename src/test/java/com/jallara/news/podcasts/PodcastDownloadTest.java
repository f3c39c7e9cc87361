/*
 * Runs podcast downloads end to end from HomeActivity's podcast list: storage permission prompts,
 * queueing in PodcastQueue, PodcastDownloadService draining the queue, notifications, media store
 * rows and album art, a failed download, Cancel and Delete. ScannerStandIn shadows
 * MediaScannerConnection.scanFile. Each finished file inserts a media row and calls back, and its
 * hold latch can keep the service's current download blocked in the scan while the test cancels or
 * queues more. Notices are read by id: 102 for progress, 103 for completion and 104 for failure.
 * The PodcastQueue singleton, the static hold and the http.proxyPort property are shared state, so
 * the steps depend on their order.
 */
package com.jallara.news.podcasts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.providers.media.MediaStoreStandIn;
import com.jallara.news.common.data.Podcast;
import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The h2000dp qualifier gives a tall screen, so row(), which searches only attached children, can
 * reach the fifth podcast row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PodcastDownloadTest.ScannerStandIn.class, qualifiers = "h2000dp")
public class PodcastDownloadTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set during the test. popup is set by menu(), and click() acts on the popup that menu()
     * opened last.
     */
    private HomeActivity home;
    private RecyclerView list;
    private ListView popup;

    /** The device's media scanner: adds the file's row to the media store and calls back. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerStandIn {
        /**
         * Volatile because scanFile runs on the service's worker thread while the test thread sets
         * the latch and counts it down.
         */
        static volatile CountDownLatch hold;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) throws Exception {
            ContentValues row = new ContentValues();
            row.put("_data", paths[0]);
            // The album id is the path's hash masked to 16 bits, 0 to 65535. The test reads album
            // art back under the same masked hash.
            row.put("album_id", paths[0].hashCode() & 0xffff);
            Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            // The callback runs before the wait, so the listener fills the media row first. Only
            // then does the scan block until the latch is released.
            callback.onScanCompleted(paths[0], uri);
            if (hold != null) {
                hold.await();
            }
        }
    }

    @Test
    public void downloadsQueueNotifyFillTheMediaStoreCancelAndDelete() throws Exception {
        TestEnv.server();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Static state outlives a test, so the latch and the queue singleton are reset first.
        ScannerStandIn.hold = null;
        PodcastQueue.getInstance().clear();
        // The "podcastFragment" action opens HomeActivity on the podcast section.
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).setAction("podcastFragment")).setup().visible().get();
        list = home.findViewById(R.id.recycler_view);
        TestEnv.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5);
        // Idles 100 ms so rows are laid out and bound before row() reads their podcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Podcast first = row(0).podcast, second = row(1).podcast, third = row(2).podcast;

        // Without storage permission, Download asks (112); the grant queues it. With it, at once.
        menu(row(0));
        click("Download");
        // Without the permission, Download only asks, and no service is started until grantStorage
        // delivers the grant.
        assertNull(nextService("download"));
        grantStorage(112);
        Intent download = nextService("download");
        menu(row(1));
        click("Download");
        // The first download is still queued because the service has not run yet, so the second
        // makes two.
        assertEquals(2, PodcastQueue.getInstance().size());

        // One start drains the queue: both files, the latest completion notice, the media rows.
        startService(download);
        File firstFile = PodcastFiles.getFileForPodcast(first);
        File secondFile = PodcastFiles.getFileForPodcast(second);
        // Completion notice 103 is replaced by each finished download, so it ends showing the
        // second title.
        TestEnv.until(() -> notice(103) != null && second.getTitle().equals(title(notice(103))));
        assertEquals(first.fileSize, firstFile.length());
        assertEquals(second.fileSize, secondFile.length());
        assertEquals("play", shadowOf(notice(103).contentIntent).getSavedIntent().getAction());
        // One album-art row per downloaded file shows that both media entries were filled in.
        TestEnv.until(() -> count("albumart", null) == 2);
        try (Cursor track = media("media", firstFile)) {
            assertTrue(track.moveToFirst());
            assertEquals(first.getTitle(), track.getString(track.getColumnIndex("title")));
            assertEquals(first.getSource(), track.getString(track.getColumnIndex("artist")));
            assertEquals(1, track.getInt(track.getColumnIndex("is_podcast")));
        }
        // The album-art URI uses the same masked path hash as ScannerStandIn's album_id.
        try (Cursor art = app.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/"
                + (firstFile.getPath().hashCode() & 0xffff)), null, null, null, null)) {
            assertTrue(art.moveToFirst());
            assertTrue(new File(art.getString(art.getColumnIndex("_data"))).length() > 0);
        }
        // A failed scan reports no uri, and there is no entry to fill in.
        new MediaScanListener(PodcastLibrary.getInstance(), app, first).onScanCompleted(firstFile.getPath(), null);

        // Unreachable server: the failure notice.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        menu(row(2));
        click("Download");
        startService(nextService("download"));
        TestEnv.until(() -> notice(104) != null);
        assertEquals(third.getTitle(), title(notice(104)));
        assertEquals("Download failed", shadowOf(notice(104)).getContentText().toString());

        // The progress notice counts the queue; its Cancel, while the first of two downloads
        // finishes, drops the queue and that download's notice.
        TestEnv.server();
        // With the latch held, the first download's scan blocks. A media count of 3 therefore
        // means it is stuck there while one download waits in the queue.
        ScannerStandIn.hold = new CountDownLatch(1);
        menu(row(2));
        click("Download");
        menu(row(3));
        click("Download");
        PodcastDownloadService service = startService(nextService("download"));
        TestEnv.until(() -> count("media", null) == 3);
        Notification progress = notice(102);
        assertEquals("1 downloads in the queue", shadowOf(progress).getContentText().toString());
        // The progress notice shows the finished file at 100 while counting the one still queued.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // actions[0] is the Cancel action. Its saved intent is delivered to the running service
        // with start id 2.
        service.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 2);
        ScannerStandIn.hold.countDown();
        TestEnv.until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(second.getTitle(), title(notice(103)));
        // The queued download never runs, while the blocked one completes its album art, bringing
        // the count to 3.
        assertFalse(PodcastFiles.getFileForPodcast(row(3).podcast).exists());
        TestEnv.until(() -> count("albumart", null) == 3);

        // A download asked for after a Cancel, while the cancelled one still finishes, runs.
        ScannerStandIn.hold = new CountDownLatch(1);
        menu(row(3));
        click("Download");
        PodcastDownloadService next = startService(nextService("download"));
        TestEnv.until(() -> count("media", null) == 4);
        next.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 2);
        Podcast fifth = row(4).podcast;
        menu(row(4));
        click("Download");
        next.onStartCommand(nextService("download"), 0, 3);
        ScannerStandIn.hold.countDown();
        TestEnv.until(() -> fifth.getTitle().equals(title(notice(103))));

        // The reloaded list offers Delete for a downloaded podcast, asking for permission (113).
        shadowOf(app).denyPermissions(WRITE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[Delete download, Copy link]", menu(row(0)).toString());
        click("Delete download");
        grantStorage(113);
        // Deleting removes both the file and its media store row.
        assertFalse(firstFile.exists());
        assertEquals(0, count("media", firstFile));
    }

    /** The user grants the storage permission the fragment asked for with this code. */
    private void grantStorage(int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Requests made from a fragment carry the fragment's index in the upper 16 bits, so only
        // the low 16 bits are compared.
        assertEquals(code, request.requestCode & 0xffff);
        shadowOf(app).grantPermissions(WRITE);
        // The grant is delivered as the result of the started permission request, using the extras
        // Android uses for the requested permission names and their results.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    private PodcastDownloadService startService(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(PodcastDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private Intent nextService(String action) {
        // Pops started services until one has the action. Any other service intents before it are
        // discarded, and null means none was found.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Null when no notification with this id is posted.
     */
    private Notification notice(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification notification) {
        return shadowOf(notification).getContentTitle().toString();
    }

    /**
     * A null file queries the whole table. Otherwise only the row whose _data is the file's path
     * is returned.
     */
    private Cursor media(String table, File file) {
        return app.getContentResolver().query(Uri.parse("content://media/external/audio/" + table), null,
                file == null ? null : "_data = ?", file == null ? null : new String[] {file.getPath()}, null);
    }

    private int count(String table, File file) {
        try (Cursor cursor = media(table, file)) {
            return cursor.getCount();
        }
    }

    /**
     * Counts only podcast rows among attached children, skipping other view types, and fails if
     * fewer than index+1 are attached.
     */
    private PodcastFragment.PodcastViewHolder row(int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof PodcastFragment.PodcastViewHolder && index-- == 0) {
                return (PodcastFragment.PodcastViewHolder) holder;
            }
        }
        throw new AssertionError("no row");
    }

    /** Opens the row's menu and returns the titles it shows. */
    private List<String> menu(PodcastFragment.PodcastViewHolder row) {
        row.moreButton.performClick();
        // The popup menu's content is a ListView whose adapter items are the menu titles.
        popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(popup.getAdapter().getItem(i)));
        }
        return titles;
    }

    private void click(String title) {
        ListAdapter items = popup.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItem(i)))) {
                // Performs the item click on the matching title, as a tap would.
                popup.performItemClick(null, i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no " + title);
    }
}
