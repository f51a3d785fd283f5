// Stand-in for the ad SDK: the manager that hands out ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    /** No permission dialog exists here, so there is nothing to ask. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
