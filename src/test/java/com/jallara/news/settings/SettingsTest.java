/*
 * Opens settings from the home menu as a request for a result, checks the shown summaries, the
 * troubleshoot action and how changes travel back to home. Robolectric runs the two activities
 * separately, so each result is handed to home by hand with receiveResult. A change other than the
 * theme leaves settings open and makes home rebuild its section, while a theme change finishes
 * settings with RESULT_OK and home restarts itself with the dark primary color.
 */
package com.jallara.news.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;

import com.jallara.news.R;
import com.jallara.news.TestEnv;
import com.jallara.news.diagnostics.DiagnosticsActivity;
import com.jallara.news.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.web.ThemeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowValuesAndHandBackChanges() throws Exception {
        TestEnv.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        // The settings activity is started for result with request code 100; its intent is reused
        // for both settings activities below.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(100, open.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        ListPreference renderer = (ListPreference) settings.findPreference("articleRenderer");
        assertEquals("custom_tab", renderer.getValue());
        assertEquals("Custom tab", renderer.getSummary().toString());
        assertEquals("Trending", settings.findPreference("startSection").getSummary().toString());
        assertEquals("1.6.4", settings.findPreference("app_version").getSummary().toString());
        Preference troubleshoot = settings.findPreference("action_troubleshoot");
        // Calls the click listener directly; it must start DiagnosticsActivity.
        troubleshoot.getOnPreferenceClickListener().onPreferenceClick(troubleshoot);
        assertEquals(DiagnosticsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Another setting: summary follows, settings stay; back hands no restart, the section is rebuilt.
        renderer.setValue("browser");
        // The summary only updates after posted main-looper work runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Browser", renderer.getSummary().toString());
        assertFalse(settings.isFinishing());
        Fragment before = home.getSupportFragmentManager().findFragmentById(R.id.content);
        settings.onBackPressed();
        // Passes the settings activity's own result code and intent to home, as a real return
        // would.
        shadowOf(home).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        // A new fragment instance in the content area shows the section was rebuilt, while home
        // stays open.
        assertNotSame(before, home.getSupportFragmentManager().findFragmentById(R.id.content));

        // The theme: settings finish asking for a restart, home restarts itself dark.
        settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        ((ListPreference) settings.findPreference("uiTheme")).setValue("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // Home finishes on this result and starts the intent read next, which relaunches it.
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        HomeActivity dark = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // The relaunched activity uses the dark primary color.
        assertEquals(home.getColor(R.color.dark_primary), ThemeUtils.getPrimaryColor(dark));
    }
}
