/*
 * Drives DiagnosticsActivity's connectivity and clock checks while the http.proxyPort system
 * property points at three things in turn: the server set up by TestEnv.server(), a one-shot proxy
 * whose Date header is ten minutes ahead, and a closed port. run() optionally presses the reload
 * button, waits for both rows' progress bars to be GONE, and reduces each row to "ok" or "failed"
 * plus "+fix" when a fix button shows. The proxy port is a JVM-wide property that carries from
 * step to step. Calling TestEnv.server() again at the end is what brings both checks back to ok.
 */
package com.jallara.news.diagnostics;

import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.jallara.news.R;
import com.jallara.news.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /** Runs the checks (again, by the button) and tells each row as ok/failed, +fix when offered. */
    private static String run(DiagnosticsActivity activity, boolean again) throws Exception {
        if (again) {
            activity.findViewById(R.id.action_load).performClick();
        }
        View conn = activity.findViewById(R.id.connectivity);
        View clock = activity.findViewById(R.id.clock);
        TestEnv.until(() -> conn.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && clock.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return row(conn) + " " + row(clock);
    }

    private static String row(View row) {
        // The resource id the icon drawable was created from identifies the check or failure icon.
        // "?" marks any other icon.
        int icon = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
        return (icon == R.drawable.ic_check ? "ok" : icon == R.drawable.ic_failure ? "failed" : "?")
                + (row.findViewById(R.id.action_fix).getVisibility() == View.VISIBLE ? "+fix" : "");
    }

    /**
     * A one-request proxy that answers with a Date ten minutes ahead. The stand-in server can't:
     * the JDK's HTTP server overwrites its Date header with the real time.
     */
    private static int skewedClockProxy() throws Exception {
        // Port 0 lets the system pick a free port, which is returned so the test can set it as the
        // proxy port.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // The try-with-resources closes the listening socket and the one accepted connection
            // after a single exchange, so only the first request is answered.
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                // Reads request lines up to the empty line that ends the headers. A client that
                // closes early makes readLine return null, and the resulting exception lands in
                // the catch.
                while (!in.readLine().isEmpty()) { }
                // RFC 1123 in UTC is the HTTP Date format. Adding ten minutes is what the clock
                // check must treat as a failure.
                String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(10));
                // Content-Length 3 matches the three bytes of "OK\n", and Connection: close ends
                // the exchange after it.
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date
                        + "\r\nContent-Length: 3\r\nConnection: close\r\n\r\nOK\n").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {
                // The app's check reports what it got.
            }
        });
        // A daemon thread that is still waiting in accept cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    public void checksServerAndClockOffersFixesAndRunsAgain() throws Exception {
        TestEnv.server();
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        assertEquals("ok ok", run(activity, false));

        System.setProperty("http.proxyPort", Integer.toString(skewedClockProxy()));
        // The proxy still answers 200, so connectivity stays ok while the clock fails and offers a
        // fix.
        assertEquals("ok failed+fix", run(activity, true));
        activity.findViewById(R.id.clock).findViewById(R.id.action_fix).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        int closedPort;
        // The socket is closed right after its port is read, so nothing listens there and both
        // checks fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        assertEquals("failed+fix failed+fix", run(activity, true));
        activity.findViewById(R.id.connectivity).findViewById(R.id.action_fix).performClick();
        // The connectivity fix opens the general settings, while the clock fix opened the date
        // settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        TestEnv.server();
        assertEquals("ok ok", run(activity, true));
    }
}
