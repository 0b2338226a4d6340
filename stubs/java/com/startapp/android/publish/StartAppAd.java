// Stand-in for StartApp's ad SDK: it never has an ad to show.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    /** Tells the listener that no ad was received. */
    public void loadAd(AdEventListener listener) {
        listener.onFailedToReceiveAd(this);
    }

    /** Shows nothing, as there is no ad. */
    public boolean showAd(Context context) {
        return false;
    }
}
