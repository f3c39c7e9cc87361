/*
 * Writes the device log to a file by running logcat with -d (dump and exit) and -f (output file).
 * It blocks until the process ends and returns its exit code.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class LogcatDumper {
    public static int dumpLogcat(File destination) throws IOException, InterruptedException {
        final String logcatCommand = "logcat -df ";

        {
            // A failed directory creation is only logged, and logcat runs anyway.
            boolean dirCreated = FileUtil.mkdirsIfAbsent(destination.getParentFile());
            if (!dirCreated) {
                Log.e("SystemInfo", "Cannot create path " + destination.getParentFile());
            }
        }

        {// dump logcat to the file
            Process proc = Runtime.getRuntime().exec(logcatCommand + destination.getAbsolutePath());

            proc.waitFor();
            return proc.exitValue();
        }
    }
}
