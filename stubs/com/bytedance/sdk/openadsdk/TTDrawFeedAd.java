// Stand-in for the ad SDK: a draw (full-height video) feed ad, handled like a feed ad.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(View view, boolean express) {
        super(view, express);
    }
}
