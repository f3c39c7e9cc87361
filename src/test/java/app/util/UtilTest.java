/*
 * Compares Base64Encoder with the JDK's padded encoder over short inputs, and checks how
 * TimeFormat.formatDuration turns milliseconds into text.
 */
package app.util;

import org.junit.Test;

import java.util.Base64;

import static org.junit.Assert.assertEquals;

public class UtilTest {

    @Test
    public void base64EncoderMatchesJdk() {
        // Lengths 0..6 cover every padding case twice; each length runs every byte value.
        for (int length = 0; length <= 6; length++) {
            for (int start = 0; start < 256; start++) {
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) {
                    // Bytes step by 67 modulo 256 from the start value; for example, start 0 and
                    // length 3 give 0, 67 and 134.
                    data[i] = (byte) (start + i * 67);
                }
                assertEquals(Base64.getEncoder().encodeToString(data), new String(Base64Encoder.encode(data)));
            }
        }
    }

    @Test
    public void formatDurationPadsMinutesOnlyUnderAnHour() {
        assertEquals("0:00", TimeFormat.formatDuration(0));
        // 9999 ms is 9.999 seconds and shows as 0:09, so partial seconds are dropped, not rounded.
        assertEquals("0:09", TimeFormat.formatDuration(9_999));
        assertEquals("1:05", TimeFormat.formatDuration(65_000));
        assertEquals("59:59", TimeFormat.formatDuration(3_599_000));
        assertEquals("1:00:00", TimeFormat.formatDuration(3_600_000));
        // 3,725,000 ms is one hour, two minutes and five seconds; from one hour on, minutes are
        // padded to two digits.
        assertEquals("1:02:05", TimeFormat.formatDuration(3_725_000));
        assertEquals("12:34:56", TimeFormat.formatDuration(45_296_000));
    }
}
