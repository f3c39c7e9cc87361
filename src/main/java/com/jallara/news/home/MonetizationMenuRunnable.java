package com.jallara.news.home;

import android.util.Log;
import android.view.MenuItem;

import com.jallara.news.R;

/**
 * Runnable to display monetization menu item.
 *
 */
class MonetizationMenuRunnable implements Runnable {

    /**
     * Shares HomeActivity's log tag, so its messages appear with the activity's.
     */
    private static final String TAG = "HomeActivity";

    final HomeActivity activity;

    MonetizationMenuRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null view or missing menu item ends in the catch, and the item stays hidden.
        try {
            MenuItem premiumFeaturesItem =
                    activity.navigationView.getMenu().findItem(R.id.nav_premium_features);
            premiumFeaturesItem.setVisible(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enable monetization section.", e);
        }
    }
}
