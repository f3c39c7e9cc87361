/*
 * Checks that starting HomeActivity starts CleanupService, and that handling its intent deletes
 * files in the images directory last modified more than thirty days ago while keeping newer ones.
 * image() creates each file and backdates it. The test polls started services until the cleanup
 * intent appears, then runs the service on the test thread.
 */
package com.jallara.news.home;

import android.app.Application;
import android.content.Intent;

import com.jallara.news.TestEnv;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanupServiceTest {

    private static File image(File dir, String name, long ageDays) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        // Because ageDays is a long, the product is computed as a long: 31 days gives
        // 2,678,400,000 ms, which would overflow an int.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageDays * 24 * 3600 * 1000));
        return file;
    }

    @Test
    public void homeStartsCleanupThatDeletesImagesOlderThanThirtyDays() throws Exception {
        TestEnv.server();
        Application context = RuntimeEnvironment.getApplication();
        File dir = AppSettings.getImagesDir(context);
        // mkdirs returns true only if it created the directory, so the assertion expects it not to
        // exist yet.
        assertTrue(dir.mkdirs());
        File old = image(dir, "old", 31);
        File recent = image(dir, "recent", 29);

        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent[] started = new Intent[1];
        // Each getNextStartedService call removes one intent, and services other than
        // CleanupService are skipped. The one-element array carries the match out of the lambda.
        TestEnv.until(() -> {
            started[0] = shadowOf(context).getNextStartedService();
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(CleanupService.class.getName());
        });
        // handleIntent runs the service's work synchronously, so the files are already deleted
        // when it returns.
        Robolectric.buildIntentService(CleanupService.class, started[0]).handleIntent();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
