/*
 * Checks FileUtil.download against the test server's audio file. One download runs with a listener
 * that never cancels and another cancels after its first report. The checks cover parent folders
 * being created, the byte count, progress percentages that never fall and end at one hundred, and
 * that a cancelled download leaves no file.
 */
package app.util;

import com.jallara.news.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private static final String AUDIO = "http://news-api.example/audio/ledger-weekly-rail-strike.mp3";

    /** Records each reported percent; cancels once it has seen the given number of reports. */
    private static FileUtil.ProgressListener listener(List<Integer> reports, int cancelAfter) {
        return new FileUtil.ProgressListener() {
            @Override
            public boolean isCancelled() {
                // With cancelAfter at Integer.MAX_VALUE this never returns true; with 1 it turns
                // true right after the first report.
                return reports.size() >= cancelAfter;
            }

            @Override
            public void onProgress(int percent) {
                reports.add(percent);
            }
        };
    }

    @Test
    public void downloadReportsRisingProgressToHundredAndStopsWhenCancelled() throws Exception {
        TestEnv.server();
        File root = RuntimeEnvironment.getApplication().getExternalCacheDir();

        // Progress: the missing folders are made, the percent rises with the body to 100.
        File whole = new File(root, "new/folder/whole.mp3");
        List<Integer> reports = new ArrayList<>();
        assertTrue(FileUtil.download(new URL(AUDIO), whole, listener(reports, Integer.MAX_VALUE)));
        // The served body is 12702 bytes, and the whole of it must reach the file.
        assertEquals(12702, whole.length());
        // More than three reports, starting under twenty percent, shows progress rises in steps
        // and not in one jump.
        assertTrue(reports.toString(), reports.size() > 3 && reports.get(0) < 20);
        for (int i = 1; i < reports.size(); i++) {
            assertTrue(reports.toString(), reports.get(i) >= reports.get(i - 1));
        }
        assertEquals(100, (int) reports.get(reports.size() - 1));

        // Cancel: the next chunk stops the download, with no further report and no partial file.
        File partial = new File(root, "partial.mp3");
        reports.clear();
        assertFalse(FileUtil.download(new URL(AUDIO), partial, listener(reports, 1)));
        // Exactly one report: the check that follows it stops the download before another is sent.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) < 100);
        assertFalse(partial.exists());
    }
}
