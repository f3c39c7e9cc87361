// Stand-in for the AppCoins billing SDK's com.appcoins.sdk.billing.helpers.AppCoinsPendingIntentCaller,
// with only the member this app calls (settings/PublisherAdSettingsActivity). The SDK is not served in
// a form that loads beside support library 28 here, and this host has no AppCoins wallet: the pending
// purchase intent is simply started for a result, as for a plain Play store purchase.
package com.appcoins.sdk.billing.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Starts a store's pending purchase intent for a result in the calling activity.
 */
public final class AppCoinsPendingIntentCaller {

    private AppCoinsPendingIntentCaller() {
    }

    public static void startPendingAppCoinsIntent(Activity activity, IntentSender intentSender,
            int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(intentSender, requestCode, fillInIntent, flagsMask,
                flagsValues, extraFlags);
    }
}
