/*
 * Checks that the article renderer and publisher ads take their defaults from the show-ads setting
 * until a value is stored, and that a publisher's own ad setting falls back to the general
 * publisher-ads setting.
 */
package com.jallara.news.settings;

import android.app.Application;
import android.preference.PreferenceManager;

import com.jallara.news.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdDefaultsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rendererAndPublisherAdsDefaultToTheShowAdsSetting() {
        assertEquals("custom_tab", AppSettings.getArticleRenderer(app));
        assertTrue(AppSettings.isShowPublisherAds(app));
        AppSettings.setShowAds(app, false);
        // Turning ads off changes both defaults: custom_tab becomes web_view and publisher ads go
        // off.
        assertEquals("web_view", AppSettings.getArticleRenderer(app));
        assertFalse(AppSettings.isShowPublisherAds(app));
        // Stored choices win.
        AppSettings.setShowPublisherAds(app, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_ARTICLE_RENDERER), "browser").commit();
        assertTrue(AppSettings.isShowPublisherAds(app));
        assertEquals("browser", AppSettings.getArticleRenderer(app));
    }

    @Test
    public void publisherSettingFallsBackToTheGeneralPublisherAdSetting() {
        // Publisher "A" has no value of its own, so it follows the general publisher setting, true
        // by default, while the OrDefault call returns the default given.
        assertTrue(PublisherAdPrefs.getPublisherSetting(app, "A"));
        assertFalse(PublisherAdPrefs.getPublisherSettingOrDefault(app, "A", false));
        PublisherAdPrefs.setPublisherSetting(app, "A", false);
        // Once "A" stores false, the default passed in no longer matters.
        assertFalse(PublisherAdPrefs.getPublisherSettingOrDefault(app, "A", true));
        assertTrue(PublisherAdPrefs.getPublisherSetting(app, "B"));
        AppSettings.setShowPublisherAds(app, false);
        // "B" still has no value, so it follows the general setting that is now false.
        assertFalse(PublisherAdPrefs.getPublisherSetting(app, "B"));
        PublisherAdPrefs.setPublisherSetting(app, "A", true);
        // A stored value for "A" wins over the general setting.
        assertTrue(PublisherAdPrefs.getPublisherSetting(app, "A"));
    }
}
