/*
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up. For example, 3,725,000 ms gives
 * "1:02:05" and 65,000 gives "1:05".
 */
package app.util;

public class TimeFormat {

    public static String formatDuration(long timeMs) {
        int seconds = (int)(timeMs / 1000 % 60);
        long minutes = timeMs / 1000 / 60;
        int hours = (int)(minutes / 60);
        minutes %= 60;

        return (hours > 0 ? hours + ":" : "") + ((hours > 0 && minutes < 10) ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
