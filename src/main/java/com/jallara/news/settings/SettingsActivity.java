/*
 * A preference screen built from R.xml.user_preferences, where list and text preferences show
 * their current value as summary. onCreate selects the stored article renderer, fills every
 * summary, wires the troubleshoot item and sets the version text, and onPostCreate adds a toolbar.
 * While the screen is resumed it refreshes the summary of each changed preference. A theme change
 * ends the screen with EXTRA_NEEDS_RESTART in the result.
 */
package com.jallara.news.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.web.ThemeUtils;

import com.jallara.news.R;

import java.util.Arrays;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it takes effect.
        if (ThemeUtils.isDarkTheme(this)) {
            setTheme(R.style.AppTheme_Dark_Settings);
        }

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_preferences);
        selectRendererPreference();
        updateSummaries(getPreferenceScreen());
        setupTroubleshootClick();
        showAppVersion();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ListView list = findViewById(android.R.id.list);
        // Walks three parents up from the list to the LinearLayout holding the content. Adding the
        // toolbar at index 0 puts it above the list.
        LinearLayout root = (LinearLayout) list.getParent().getParent().getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0);

        bar.setNavigationOnClickListener(new ToolbarBackListener(this));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes are handled only while the
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for keys not on this screen. updateSummary then returns early,
        // because null fails every instanceof check.
        Preference preference = findPreference(key);
        updateSummary(preference);

        if (getString(R.string.PREF_UI_THEME).equals(key)) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_NEEDS_RESTART", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Depth-first walk: groups recurse into each child, and only leaves get a summary.
     */
    private void updateSummaries(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0 ; i < preferenceGroup.getPreferenceCount() ; ++i) {
                updateSummaries(preferenceGroup.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    private void selectRendererPreference() {
        String selectedRenderer = AppSettings.getArticleRenderer(this);

        String[] rendererKeys = getResources().getStringArray(R.array.ARTICLE_RENDERER_KEYS);
        // setValueIndex picks by position in the preference's entry values, so this is right only
        // when that array has the same order as ARTICLE_RENDERER_KEYS.
        int index = Arrays.asList(rendererKeys).indexOf(selectedRenderer);

        ListPreference list = (ListPreference) findPreference(getString(R.string.PREF_ARTICLE_RENDERER));
        list.setValueIndex(index);
    }

    private void updateSummary(Preference preference) {
        CharSequence summary;
        if (preference instanceof ListPreference) {
            // Shows the entry label, not the stored value.
            summary = ((ListPreference) preference).getEntry();
        } else if (preference instanceof EditTextPreference) {
            summary = ((EditTextPreference) preference).getText();
        } else {
            return;
        }

        preference.setSummary(summary);
    }

    private void setupTroubleshootClick() {
        Preference preference = findPreference("action_troubleshoot");
        preference.setOnPreferenceClickListener(new TroubleshootClickListener(this));
    }

    private void showAppVersion() {
        try {
            Preference preference = findPreference("app_version");
            // A missing preference throws here, and the exception is only logged.
            preference.setSummary("1.6.4");
        }
        catch (Exception e) {
            Log.e(SettingsActivity.class.getSimpleName(), "Failed to display app version", e);
        }
    }
}
