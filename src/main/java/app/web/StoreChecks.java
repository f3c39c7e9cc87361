/*
 * Static device checks: one compares the device manufacturer with "Amazon", the other asks Google
 * Play Services whether it is usable.
 */
package app.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class StoreChecks {

    public static boolean isAmazonDevice() {
        // The comparison is exact and case-sensitive.
        return "Amazon".equals(Build.MANUFACTURER);
    }
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            // Only ConnectionResult.SUCCESS yields true; any other status, or an exception, yields
            // false.
            return api.isGooglePlayServicesAvailable(context)== ConnectionResult.SUCCESS;
        } catch (Exception ex) {
            Log.e("", "Failed to determine Google Play Services availability", ex);
            return false;
        }
    }

}
