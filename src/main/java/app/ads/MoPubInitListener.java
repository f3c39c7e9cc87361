/*
 * Waits for the MoPub SDK initialization started in MoPubViewBuilder.createView, and holds the
 * builder, the context and the layout from that call.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mopub.common.SdkInitializationListener;
import com.mopub.nativeads.MoPubNative;

class MoPubInitListener implements SdkInitializationListener {

    final MoPubViewBuilder builder;
    final Context context;
    final RelativeLayout layout;

    MoPubInitListener(MoPubViewBuilder builder, Context context, RelativeLayout layout) {
        this.builder = builder;
        this.context = context;
        this.layout = layout;
    }

    @Override
    public void onInitializationFinished() {
        builder.mopubNative = new MoPubNative(context, builder.ad.unitId,
                new MoPubNetworkListener(this));
        if (builder.bindPending) {
            builder.bindView(layout);
        }
    }

}
