/*
 * Reports whether the device has a connected active network by asking the platform connectivity
 * service, through the application context captured at construction.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A "checker" that tells us whether we have an active network.
 */
public class ConnectivityChecker implements NetworkChecker {
  private final Context appContext;

  public ConnectivityChecker(Context context) {
    // Holding the application context keeps a shorter-lived context, such as an activity, from
    // being retained. A null context stays null, so isConnected then always returns false.
    appContext = context != null ? context.getApplicationContext() : null;
  }

  private static boolean hasActiveNetwork(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivityManager =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
    return activeInfo != null && activeInfo.isConnected();
  }

  @Override
  public boolean isConnected() {
    return hasActiveNetwork(appContext);
  }
}
