// Stand-in for the ad SDK: the ad loader. Every answer comes on the main thread: one ad of the kind
// asked for, or onError for a slot with an empty code id. Ad views are solid placeholder views made
// on the loader's context and sized from the slot.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    static final int ERROR_NO_CODE_ID = 1001;
    static final String MSG_NO_CODE_ID = "code id is empty";

    private static final int SPLASH_COLOR = Color.rgb(0x1e, 0x88, 0xe5);
    private static final int BANNER_COLOR = Color.rgb(0xfb, 0x8c, 0x00);
    private static final int FEED_COLOR = Color.rgb(0x43, 0xa0, 0x47);
    private static final int DRAW_COLOR = Color.rgb(0x8e, 0x24, 0xaa);

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface DrawFeedAdListener {
        void onError(int code, String message);

        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        mContext = context;
    }

    /** The ad is always there before the timeout, so the timeout never fires here. */
    public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener listener, int timeout) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onSplashLoadFail(new CSJAdError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(placeholder(slot, SPLASH_COLOR));
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID);
                return;
            }
            listener.onNativeExpressAdLoad(Collections.singletonList(
                    new TTNativeExpressAd(placeholder(slot, BANNER_COLOR))));
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID);
                return;
            }
            listener.onFeedAdLoad(Collections.singletonList(
                    new TTFeedAd(placeholder(slot, FEED_COLOR), isExpress(slot))));
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadDrawFeedAd(final AdSlot slot, final DrawFeedAdListener listener) {
        mMain.post(() -> {
            if (noCodeId(slot)) {
                listener.onError(ERROR_NO_CODE_ID, MSG_NO_CODE_ID);
                return;
            }
            listener.onDrawFeedAdLoad(Collections.singletonList(
                    new TTDrawFeedAd(placeholder(slot, DRAW_COLOR), isExpress(slot))));
        });
    }

    private static boolean noCodeId(AdSlot slot) {
        return slot.mCodeId == null || slot.mCodeId.isEmpty();
    }

    private static boolean isExpress(AdSlot slot) {
        return slot.mExpressWidth > 0 || slot.mExpressHeight > 0;
    }

    /** A solid view, as large as the slot's express size (dp) or else its image size (px). */
    private View placeholder(AdSlot slot, int color) {
        int width = slot.mImageWidth;
        int height = slot.mImageHeight;
        if (isExpress(slot)) {
            float density = mContext.getResources().getDisplayMetrics().density;
            width = (int) (slot.mExpressWidth * density + 0.5f);
            height = (int) (slot.mExpressHeight * density + 0.5f);
        }
        View view = new View(mContext);
        view.setBackgroundColor(color);
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }
}
