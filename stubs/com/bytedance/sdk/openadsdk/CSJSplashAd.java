// Stand-in for the ad SDK: a splash ad. It shows when its view is attached to a window and closes
// itself after its display time on the main thread's clock.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CSJSplashAd {
    static final long DISPLAY_TIME_MS = 5000;
    private static final int CLOSE_TYPE_TIME_OVER = 1;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private final View mView;
    private SplashAdListener mListener;

    CSJSplashAd(View view) {
        mView = view;
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mListener != null) mListener.onSplashAdShow(CSJSplashAd.this);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mListener != null) mListener.onSplashAdClose(CSJSplashAd.this, CLOSE_TYPE_TIME_OVER);
                }, DISPLAY_TIME_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return mView;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        mListener = listener;
    }
}
