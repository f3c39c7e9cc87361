package com.jallara.news.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallara.news.settings.AppSettings;

import java.io.File;

/**
 * Service that deletes cached article images older than 30 days.
 */
public class CleanupService extends IntentService {

    private static final String TAG = "CleanupService";

    public CleanupService() {
        super(TAG);
    }

    /**
     * Starts run of this service to cleanup cached files.
     *
     * @param context app context.
     */
    public static void startCleanup(Context context) {
        Intent intent = new Intent(context, CleanupService.class);
        context.startService(intent);
    }

    /**
     * Cleans up article images.
     *
     * @return true if every expired image could be deleted.
     */
    static boolean cleanOldImages(Context context) {
        // A failed deletion only clears this flag; the loop keeps trying the remaining files.
        boolean success = true;

        // Thirty days is 2,592,000,000 ms, which is past the int range, so the factors are long.
        try {
            // We use 30 days as the threshold to delete the images.
            long threshold = System.currentTimeMillis() - 30L * 24L * 3600L * 1000L;

            File imageDir = AppSettings.getImagesDir(context);
            // listFiles() returns null when the directory is missing or unreadable. The loop then
            // throws, and the outer catch reports false.
            for (File next: imageDir.listFiles()) {
                if (next.lastModified() < threshold) {
                    try {
                        if (!next.delete()) {
                            Log.w(TAG, "Can't delete " + next);
                            success = false;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Can't delete " + next, e);
                        success = false;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to cleanup images");
            success = false;
        }

        return success;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The returned flag is ignored here, so failures show only in the log.
        cleanOldImages(this);
    }
}
