/*
 * Checks the Contact screen's Continue button, which opens a mail chooser to a fixed address. The
 * mail has nothing attached by default, and a system log attached through the file provider once
 * the include-log box is ticked. The test also runs a SystemLogThread for a contact fragment the
 * user has already left, and requires that no crash and no mail follow.
 */
package app.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;

import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.home.HomeActivity;
import com.jallara.news.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void continueSendsMailWithSystemLogWhenAsked() throws Exception {
        TestEnv.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contact, 0);
        // The navigation action commits a fragment transaction, and idling the looper applies it
        // before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Contact", home.getTitle().toString());

        // Without the log: the mail opens at once, nothing attached.
        home.findViewById(R.id.action_continue).performClick();
        // Without the log box the chooser starts at once, so the next started activity can be read
        // without waiting.
        assertNull(mail(shadowOf(home).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));

        home.findViewById(R.id.include_log_input).performClick();
        home.findViewById(R.id.action_continue).performClick();
        Intent[] next = new Intent[1];
        // With the log box ticked the mail starts only after the log is written, so poll for the
        // started activity.
        TestEnv.until(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        Intent mail = mail(next[0]);
        // The read-permission flag lets the receiving mail app open the attached file URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(AppSettings.getCacheRoot(home), "system.log");
        assertEquals(FileProvider.getUriForFile(home, "com.jallara.news.fileprovider", file), log);
        String text = new String(Files.readAllBytes(file.toPath()));
        // The attached file must hold the captured log text; the message shows its content on
        // failure.
        assertTrue(text, text.contains("logcat stand-in"));

        // A dump that runs on after the user has left the contact screen sends nothing.
        ContactFragment contact = (ContactFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Throwable[] crash = new Throwable[1];
        SystemLogThread late = new SystemLogThread(contact);
        // Any exception on the thread is recorded instead of being lost, so the assertion can see
        // it.
        late.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        late.start();
        late.join();
        // Idling after join runs anything the thread posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(crash[0]);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Unwraps the chooser and checks the inner mail's action, type and recipient before handing it
     * back.
     */
    private static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }
}
