/*
 * Reads and writes app settings in the default shared preferences and builds cache and podcast
 * directories from the storage state. Most getters look up a key, either a literal or one read
 * from string resources, and pass a default, so an unset preference still yields a value. Two
 * defaults follow the showAds flag: while they are unset, publisher ads and the article renderer
 * track it. So changing setShowAds also changes them until they are stored explicitly. Setters use
 * commit, which writes to disk before returning.
 */
package com.jallara.news.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jallara.news.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

public class AppSettings {

    public static boolean isShowPublisherAds(Context context) {
        // Falls back to the global showAds value, which itself defaults to true, so with nothing
        // stored this returns true.
        return getPreferences(context).getBoolean("showPublisherAds", AppSettings.isShowAds(context));
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setShowPublisherAds(Context context, boolean isShowAds) {
        getPreferences(context).edit().putBoolean("showPublisherAds", isShowAds).commit();
    }

    public static HashMap<String, Boolean> getPublisherAdMap(Context context) {
        // The map is stored as a JSON string because preferences have no map type; a missing key
        // yields null rather than an empty map.
        String json = getPreferences(context).getString("showPublisherAdMap", null);
        if (json == null) {
            return null;
        }
        // The type token carries the generic map type so Gson builds String-to-Boolean entries
        // instead of raw objects.
        Type type = new BooleanMapTypeToken().getType();
        return new Gson().fromJson(json, type);
    }

    @SuppressLint("ApplySharedPref")
    public static void setPublisherAdMap(Context context, HashMap<String, Boolean> value) {
        // A null map stores a null string, so a later getPublisherAdMap returns null again.
        String json = null;
        if (value != null) {
            json = new Gson().toJson(value);
        }
        getPreferences(context).edit().putString("showPublisherAdMap", json).commit();
    }

    public static boolean isShowAds(Context context) {
        return getPreferences(context).getBoolean("showAds", true);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setShowAds(Context context, boolean isShowAds) {
        getPreferences(context).edit().putBoolean("showAds", isShowAds).commit();
    }

    public static String getArticleRenderer(Context context) {
        String key = context.getString(R.string.PREF_ARTICLE_RENDERER);
        // With ads on and no stored choice the renderer defaults to the custom tab, otherwise to
        // the web view.
        int value = isShowAds(context) ? R.string.ARTICLE_RENDERER_CUSTOM_TAB : R.string.ARTICLE_RENDERER_WEB_VIEW;
        return getPreferences(context).getString(key, context.getString(value));
    }

    public static boolean isCustomTabRenderer(Context context) {
        return context.getString(R.string.ARTICLE_RENDERER_CUSTOM_TAB).equals(getArticleRenderer(context));
    }

    public static String getStartSection(Context context) {
        String key = context.getString(R.string.PREF_START_SECTION);
        String value = context.getString(R.string.START_SECTION_KEY_DEFAULT);
        return getPreferences(context).getString(key, value);
    }

    public static boolean isInternalPodcastPlayer(Context context) {
        String key = context.getString(R.string.PREF_PODCAST_PLAYER);
        // Any value other than the external key, including null for an unset preference, counts as
        // the internal player.
        String value = getPreferences(context).getString(key, null);
        return !context.getString(R.string.PODCAST_PLAYER_KEY_EXTERNAL).equals(value);
    }

    public static String getUiTheme(Context context) {
        String key = context.getString(R.string.PREF_UI_THEME);
        String value = context.getString(R.string.UI_THEME_DEFAULT);
        return getPreferences(context).getString(key, value);
    }

    public static String getCardLayout(Context context) {
        String key = context.getString(R.string.PREF_CARD_LAYOUT);
        String value = context.getString(R.string.CARD_LAYOUT_DEFAULT);
        return getPreferences(context).getString(key, value);
    }

    public static boolean isPromptOnDelete(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.PREF_PROMPT_ON_DELETE), true);
    }

    public static boolean isEnhancedSearch(Context context) {
        return getPreferences(context).getBoolean("enhancedSearch", false);
    }

    public static boolean isShowFastScroll(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.PREF_SHOW_FAST_SCROLL), true);
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void setEnhancedSearch(Context context, boolean enhancedSearch) {
        getPreferences(context).edit().putBoolean("enhancedSearch", enhancedSearch).commit();
    }

    // Uses the internal cache only when removable external storage is not mounted.
    public static File getCacheRoot(Context context) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            dir = context.getExternalCacheDir();
        } else {
            dir = context.getCacheDir();
        }
        return dir;
    }

    public static File getApiCacheDir(Context context) {
        // These helpers only build paths under the cache root; nothing here creates the
        // directories, so callers must create them before writing.
        return new File(getCacheRoot(context), "api");
    }

    public static File getAlbumArtDir(Context context) {
        return new File(getCacheRoot(context), "album-art");
    }

    public static File getImagesDir(Context context) {
        return new File(getCacheRoot(context), "images");
    }

    public static File getRightNewsDir() {
        // Resolves under the shared public Podcasts directory rather than the app cache, so these
        // files sit outside the app's private storage.
        return new File(getPublicPodcastsDir(), "RightNews");
    }

    static File getPublicPodcastsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every getter and setter here goes through this one default store for the context, so
        // they all see each other's values.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
