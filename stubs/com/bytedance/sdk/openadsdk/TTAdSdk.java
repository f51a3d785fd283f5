// Stand-in for the ad SDK: its entry point. init keeps the config; start answers on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

/**
 * In this stub, start succeeds whenever the config holds a non-empty app ID, while the real SDK
 * also sets up its services before answering.
 */
public class TTAdSdk {
    static final int ERROR_NO_APP_ID = 1000;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static volatile TTAdConfig sConfig;
    private static final TTAdManager sAdManager = new TTAdManager();
    private static final MediationManager sMediationManager = new MediationManager();

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static void start(final Callback callback) {
        final TTAdConfig config = sConfig;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config != null && config.mAppId != null && !config.mAppId.isEmpty()) {
                callback.success();
            } else {
                callback.fail(ERROR_NO_APP_ID, "no app id");
            }
        });
    }

    public static TTAdManager getAdManager() {
        return sAdManager;
    }

    public static MediationManager getMediationManager() {
        return sMediationManager;
    }
}
