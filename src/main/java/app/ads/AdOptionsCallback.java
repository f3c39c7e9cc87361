/*
 * Receives the outcome of the background ad list refresh started by AdListLoader; it only logs
 * that the result arrived and does not read it.
 */
package app.ads;

import android.util.Log;

import app.data.loader.Result;
import app.data.loader.ResultCallback;

import com.jallara.news.common.data.AdList;

final class AdOptionsCallback implements ResultCallback<AdList> {

    @Override
    public void onResult(Result<AdList> result) {
        Log.v("", "Loaded ad options");
    }
}
