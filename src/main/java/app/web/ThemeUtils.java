/*
 * Reads the primary color from the activity's theme, and reads the theme mode setting to tell
 * whether the dark theme is selected.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.jallara.news.R;
import com.jallara.news.settings.AppSettings;

/*
Various theme-related utilities
 */
public class ThemeUtils {

    public static int getPrimaryColor(Activity activity) {
        final TypedValue value = new TypedValue ();
        activity.getTheme ().resolveAttribute (R.attr.colorPrimary, value, true);
        // The resolved color goes through a hex string, e.g. 0xFF2196F3 becomes "#ff2196f3", which
        // parseColor reads as ARGB.
        String hex = "#" + Integer.toHexString(value.data);
        return Color.parseColor(hex);
    }

    public static boolean isDarkTheme(Context context) {
        String uiThemeMode = AppSettings.getUiTheme(context);
        // Dark only when the stored setting equals DARK's value; any other or missing value counts
        // as not dark.
        return ThemeMode.DARK.matches(uiThemeMode);
    }
}
