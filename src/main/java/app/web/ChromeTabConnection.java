/*
 * Receives binding callbacks for the custom tabs service and records the result on the shared
 * ChromeTabPreloader. A non-null client sets connected, is warmed up, and triggers a one-time
 * build of the share icon; a disconnect clears connected.
 */
package app.web;

import android.content.ComponentName;
import android.content.Context;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.util.Log;

import com.jallara.news.R;

class ChromeTabConnection extends CustomTabsServiceConnection {

    final ChromeTabPreloader owner;
    final Context context;

    ChromeTabConnection(ChromeTabPreloader owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.connected = false;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient chromeCustomTabService) {
        // chromeCustomTabService can be null
        if (chromeCustomTabService != null) {
            try {
                // connected is set before the warm-up, so it stays true even if the warm-up or the
                // icon build throws.
                owner.connected = true;
                Log.v(ChromeTabPreloader.TAG, "Custom Chrome tab is bound");

                // Warm up the service and cache the share icon once
                chromeCustomTabService.warmup(0);
                // The icon is built only while none is cached, so later reconnects reuse the
                // existing bitmap.
                if (owner.icon==null) {
                    owner.icon = BitmapUtils.fromDrawable(context, R.drawable.ic_action_share);

                }
            } catch (Exception ex) {
                Log.w(ChromeTabPreloader.TAG, "Failed to warm up custom tabs service", ex);
            }
        }
    }

}
