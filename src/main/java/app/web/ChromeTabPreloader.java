package app.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.customtabs.CustomTabsClient;
import android.util.Log;

import com.jallara.news.settings.AppSettings;

/*
 Class to manage a connection to Chrome's custom tabs provider
 */
public class ChromeTabPreloader {

    // Singleton holding the connection state and the share icon
    private static ChromeTabPreloader instance;
    private ChromeTabPreloader() {}
    public static ChromeTabPreloader getInstance() {
        if (instance==null) {
            instance = new ChromeTabPreloader();
        }
        return instance;
    }

    static final String TAG = "ChromeTabPreloader";

    private static final String CHROME = "com.android.chrome";

    boolean connected;
    Bitmap icon;

    public void connect(Context context) {
        // Capture application context
        Context applicationContext = context.getApplicationContext();

        // Skip if the user opted out of the custom tab renderer
        if (!AppSettings.isCustomTabRenderer(applicationContext)) {
            connected = false;
            return;
        }

        // Nothing more to do if already connected
        if (connected) {
            return;
        }

        try {
            Log.v(TAG, "Binding custom Chrome tab...");
            CustomTabsClient.bindCustomTabsService(
                applicationContext,
                CHROME,
                new ChromeTabConnection(this, applicationContext)
            );
        } catch (Exception ex) {
            Log.w(TAG, "Failed to bind to custom tabs service", ex);
        }

    }

    public Bitmap getIcon() {
        return icon;
    }
}
