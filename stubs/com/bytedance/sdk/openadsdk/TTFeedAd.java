// Stand-in for the ad SDK: a feed ad. render() answers on the main thread.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class TTFeedAd {
    private final View mView;
    private final boolean mExpress;
    private MediationExpressRenderListener mRenderListener;

    TTFeedAd(View view, boolean express) {
        mView = view;
        mExpress = express;
    }

    public View getAdView() {
        return mView;
    }

    /** Express when the slot asked for an express size. */
    public MediationNativeManager getMediationManager() {
        return () -> mExpress;
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        mRenderListener = listener;
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mRenderListener != null) {
                ViewGroup.LayoutParams lp = mView.getLayoutParams();
                mRenderListener.onRenderSuccess(mView, lp.width, lp.height, true);
            }
        });
    }

    /** Takes the ad's view off the screen and drops the listener. */
    public void destroy() {
        if (mView.getParent() instanceof ViewGroup) ((ViewGroup) mView.getParent()).removeView(mView);
        mRenderListener = null;
    }
}
