/*
 * Shows one ad from the ad SDK inside a FrameLayout that a uni-app page places as a component, and
 * loads it once the view is attached to a window. Page props set the ad type and code id. On
 * attach, loadAd retries every 500 ms until the module reports the SDK ready and a hosting
 * Activity is found, then hands off to feed, banner or draw loading. Each load callback keeps the
 * first returned ad, sets mAdLoaded and puts the ad's view into the container on the UI thread.
 * Detach and Activity destroy both release the ad through destroyAd.
 */
package com.alnorio.slm.uni.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.alnorio.slm.uni.PangleAdModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PangleAdComponent extends UniComponent<FrameLayout> {

    private static final String TAG = "PangleAdComponent";

    /**
     * Any value that loadAd does not recognise also falls through to a feed ad, so "feed" is both
     * the default and the fallback.
     */
    private String mAdType = "feed";
    private String mCodeId;
    private String mToken = "";
    private String mSessionId = "";
    private FrameLayout mContainer;
    private TTAdNative mTTAdNative;
    /**
     * At most one of these three fields is non-null at a time: each load callback calls destroyAd,
     * which nulls all three, before it stores its own ad.
     */
    private TTFeedAd mFeedAd;
    private TTNativeExpressAd mBannerAd;
    private TTDrawFeedAd mDrawAd;
    /**
     * Becomes true only when an ad has actually arrived, not when a request is sent. A failed or
     * pending load therefore leaves it false, and the next call to loadAd may request again.
     */
    private boolean mAdLoaded;

    public PangleAdComponent(UniSDKInstance instance, AbsVContainer parent,
                             AbsComponentData componentData) {
        super(instance, parent, componentData);
    }

    /**
     * Divides by the screen density, for example 880 px at density 2.75 gives 320 dp.
     */
    private static float px2dp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return pxValue / density;
    }

    /**
     * A null or empty code id falls back to the given default, so the SDK always receives a
     * non-empty id.
     */
    private static String codeIdOrDefault(String codeId, String defaultCodeId) {
        return (codeId != null && !codeId.isEmpty()) ? codeId : defaultCodeId;
    }

    /**
     * Arguments alternate key, value, key, value. The loop stops at length - 1, so a trailing
     * unpaired key is dropped. Values are stringified and null becomes "", so ("code", 5, "msg",
     * null) yields {code="5", msg=""}.
     */
    private static Map<String, Object> buildEventData(Object... kvPairs) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (int i = 0; i < kvPairs.length - 1; i += 2) {
                String key = String.valueOf(kvPairs[i]);
                Object value = kvPairs[i + 1];
                map.put(key, value != null ? String.valueOf(value) : "");
            }
        } catch (Exception ignored) {
        }
        // If stringifying throws, the pairs put so far are still returned.
        return map;
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // The container fills the parent's width, and its height wraps the ad view added later, so
        // it stays empty-sized until an ad renders.
        mContainer = new FrameLayout(context);

        // 设置容器大小
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        mContainer.setLayoutParams(params);

        Log.i(TAG, "initComponentHostView adType=" + mAdType + " codeId=" + mCodeId);

        // Window attach and detach drive the ad lifecycle, not component creation, so an ad is
        // only requested while the view is actually shown.
        mContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.i(TAG, "onViewAttachedToWindow adType=" + mAdType + " codeId=" + mCodeId);
                // Posting defers the load until after the current attach pass on the main looper,
                // by which point the prop setters have typically run.
                mContainer.post(() -> loadAd());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.i(TAG, "onViewDetachedFromWindow adType=" + mAdType + " codeId=" + mCodeId
                        + ", destroying ad");
                // Clearing the flag first lets the next attach request a fresh ad instead of being
                // blocked by the early return in loadAd.
                mAdLoaded = false;
                destroyAd();
            }
        });

        return mContainer;
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.i(TAG, "onActivityCreate adType=" + mAdType + " codeId=" + mCodeId);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Releases any ad when the Activity goes away, whether or not a detach callback has run.
        destroyAd();
    }

    @UniComponentProp(name = "adType")
    public void setAdType(String adType) {
        // Null or empty values are ignored, so the default or the last valid value stays in
        // effect. The same applies to the three setters below.
        if (adType != null && !adType.isEmpty()) mAdType = adType;
    }

    @UniComponentProp(name = "codeId")
    public void setCodeId(String codeId) {
        if (codeId != null && !codeId.isEmpty()) mCodeId = codeId;
    }

    @UniComponentProp(name = "token")
    public void setToken(String token) {
        if (token != null && !token.isEmpty()) mToken = token;
    }

    @UniComponentProp(name = "sessionId")
    public void setSessionId(String sessionId) {
        if (sessionId != null && !sessionId.isEmpty()) mSessionId = sessionId;
    }

    private void loadAd() {
        if (mAdLoaded) return;
        if (!PangleAdModule.isSdkReady()) {
            Log.w(TAG, "SDK not ready, retry...");
            // There is no retry limit. The check repeats every 500 ms on the container's handler
            // until the SDK reports ready.
            mContainer.postDelayed(this::loadAd, 500);
            return;
        }

        Activity activity = resolveActivity();
        if (activity == null) {
            Log.w(TAG, "Activity is null, retry...");
            mContainer.postDelayed(this::loadAd, 500);
            return;
        }

        // A new ad loader is created from the Application context on each load, after the Activity
        // is confirmed available.
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity.getApplication());
        Log.i(TAG, "loadAd type=" + mAdType + " codeId=" + mCodeId);

        switch (mAdType) {
            case "feed":
                loadFeedAd(activity);
                break;
            case "banner":
                loadBannerAd(activity);
                break;
            case "draw":
                loadDrawAd(activity);
                break;
            default:
                loadFeedAd(activity);
                break;
        }
    }

    private void loadFeedAd(Activity activity) {
        String codeId = codeIdOrDefault(mCodeId, "YOUR_FEED_CODE_ID");
        // Asks for images the full screen width and a third of the screen height, for example
        // 1080x2340 px gives 1080x780.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setImageAcceptedSize(screenWidth, screenHeight / 3)
                .setAdCount(1)
                .build();
        Log.i(TAG, "loadFeedAd: codeId=" + codeId + " size=" + screenWidth + "x" + (screenHeight / 3));

        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "feed load fail: " + code + " " + message);
                fireEvent("aderror", buildEventData("code", code, "msg", message));
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads == null || ads.size() == 0) {
                    Log.w(TAG, "feed list empty");
                    fireEvent("aderror", buildEventData("msg", "feed list empty"));
                    return;
                }
                Log.i(TAG, "feed loaded, count=" + ads.size());
                // The listener can fire after the view has left the window. Such an ad is released
                // instead of being stored.
                if (!mContainer.isAttachedToWindow()) {
                    ads.get(0).destroy(); // arrived after detach or activity destroy
                    return;
                }
                destroyAd(); // releases an ad that an earlier request still in flight has set
                mFeedAd = ads.get(0);
                mAdLoaded = true;
                fireEvent("adload", null);

                // Mediated ads that report express are drawn by the SDK through render(). Others
                // expose their view directly.
                boolean isExpress = mFeedAd.getMediationManager() != null
                        && mFeedAd.getMediationManager().isExpress();

                if (isExpress) {
                    showExpressFeedAd();
                } else {
                    showNativeFeedAd();
                }
            }
        });
    }

    private void showExpressFeedAd() {
        // The listener must be set before render() below, because render results only come back
        // through it.
        mFeedAd.setExpressRenderListener(new MediationExpressRenderListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "feed show");
                fireEvent("adshow");
            }

            @Override
            public void onAdClick() {
                Log.i(TAG, "feed click");
                fireEvent("adclick", null);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height, boolean fromCache) {
                Log.i(TAG, "feed express render success, size=" + width + "x" + height);
                // Takes the view from the ad object, not the callback's view argument, and skips
                // adding it when that is null.
                View adView = mFeedAd.getAdView();
                if (adView != null) {
                    addAdViewToContainer(adView);
                }
                // Sizes are cast to int before buildEventData turns them into strings, so 320.7 is
                // reported as "320".
                fireEvent("adrender", buildEventData("width", (int) width, "height", (int) height));
            }

            @Override
            public void onRenderFail(View view, String message, int code) {
                Log.e(TAG, "feed express render fail: " + code + " " + message);
                fireEvent("aderror", buildEventData("code", code, "msg", message));
            }
        });
        // Rendering is asynchronous, so the view is only added in onRenderSuccess.
        mFeedAd.render();
    }

    private void showNativeFeedAd() {
        View adView = mFeedAd.getAdView();
        if (adView != null) {
            addAdViewToContainer(adView);
        }
    }

    private void loadBannerAd(Activity activity) {
        String codeId = codeIdOrDefault(mCodeId, "YOUR_BANNER_CODE_ID");
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts a 320x50 dp slot to pixels with +0.5f rounding. At density 2.75 this gives
        // 880x138 px. The express size below converts these back to dp, giving about 320x50.18.
        int imageWidth = (int) (320f * density + 0.5f);
        int imageHeight = (int) (50f * density + 0.5f);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setExpressViewAcceptedSize(px2dp(activity, imageWidth), px2dp(activity, imageHeight))
                .build();
        Log.i(TAG, "loadBannerAd: codeId=" + codeId + " px=" + imageWidth + "x" + imageHeight);
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "banner load fail: " + code + " " + message);
                fireEvent("aderror", buildEventData("code", code, "msg", message));
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0) {
                    Log.w(TAG, "banner list empty");
                    return;
                }
                Log.i(TAG, "banner loaded, count=" + ads.size());
                if (!mContainer.isAttachedToWindow()) {
                    ads.get(0).destroy(); // arrived after detach or activity destroy
                    return;
                }
                destroyAd(); // releases an ad that an earlier request still in flight has set
                mBannerAd = ads.get(0);
                mAdLoaded = true;
                fireEvent("adload", null);
                // Ten seconds, expressed in milliseconds, as the banner's slide interval.
                mBannerAd.setSlideIntervalTime(10 * 1000);
                mBannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.i(TAG, "banner click");
                        fireEvent("adclick", null);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.i(TAG, "banner show");
                        fireEvent("adshow", buildEventData("type", "banner"));
                    }

                    @Override
                    public void onRenderFail(View view, String message, int code) {
                        Log.e(TAG, "banner render fail: " + code + " " + message);
                        fireEvent("aderror", buildEventData("code", code, "msg", message));
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.i(TAG, "banner render success, size=" + width + "x" + height);
                        // Falls back to the ad's own express view when the callback passes no
                        // view.
                        if (view == null) {
                            view = mBannerAd.getExpressAdView();
                        }
                        if (view != null) {
                            addAdViewToContainer(view);
                        } else {
                            Log.w(TAG, "banner view is null");
                        }
                    }
                });
                // Adds the view right away as well as in onRenderSuccess. This double add is
                // harmless because addAdViewToContainer detaches the view and clears the container
                // first.
                View bannerView = mBannerAd.getExpressAdView();
                if (bannerView != null) {
                    addAdViewToContainer(bannerView);
                }
            }
        });
    }

    private void loadDrawAd(Activity activity) {
        String codeId = codeIdOrDefault(mCodeId, "YOUR_DRAW_CODE_ID");
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setAdCount(1)
                .build();
        Log.i(TAG, "loadDrawAd: codeId=" + codeId);
        // Draw ads only log their outcomes and send no events to the page.
        mTTAdNative.loadDrawFeedAd(adSlot, new TTAdNative.DrawFeedAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "draw load fail: " + code + " " + message);
            }

            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> ads) {
                if (ads == null || ads.size() == 0) {
                    Log.w(TAG, "draw list empty");
                    return;
                }
                Log.i(TAG, "draw loaded, count=" + ads.size());
                if (!mContainer.isAttachedToWindow()) {
                    ads.get(0).destroy(); // arrived after detach or activity destroy
                    return;
                }
                destroyAd(); // releases an ad that an earlier request still in flight has set
                mDrawAd = ads.get(0);
                mAdLoaded = true;
                mDrawAd.setExpressRenderListener(new MediationExpressRenderListener() {
                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "draw show");
                    }

                    @Override
                    public void onAdClick() {
                        Log.i(TAG, "draw click");
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height, boolean fromCache) {
                        Log.i(TAG, "draw render success, size=" + width + "x" + height);
                        View adView = mDrawAd.getAdView();
                        if (adView != null) {
                            addAdViewToContainer(adView);
                        }
                    }

                    @Override
                    public void onRenderFail(View view, String message, int code) {
                        Log.e(TAG, "draw render fail: " + code + " " + message);
                    }
                });
                // Called after the listener is set, so the render result reaches onRenderSuccess
                // or onRenderFail.
                mDrawAd.render();
            }
        });
    }

    /**
     * Returns silently when no Activity can be resolved, so a view that arrives with no host is
     * never shown.
     */
    private void addAdViewToContainer(View adView) {
        Activity activity = resolveActivity();
        if (activity == null || mContainer == null) {
            return;
        }
        // Runs on the UI thread through the Activity, so the view changes happen there whatever
        // thread called this method.
        activity.runOnUiThread(() -> {
            // A View can have only one parent, and Android rejects adding one that is still
            // attached elsewhere, so it is detached first.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // Clearing the container keeps at most one ad view in it, even when the same ad view
            // is added twice.
            mContainer.removeAllViews();
            // The ad keeps its own size and is centred in a container that spans the full width.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );
            mContainer.addView(adView, params);
            Log.i(TAG, "adView added, childCount=" + mContainer.getChildCount());
            mContainer.requestLayout();
        });
    }

    /**
     * Each destroy has its own try block, so a failure in one ad type does not skip releasing the
     * others. The fields are nulled whatever happens.
     */
    private void destroyAd() {
        try {
            if (mFeedAd != null) mFeedAd.destroy();
        } catch (Throwable t) {
            Log.w(TAG, "feed destroy err", t);
        }
        try {
            if (mBannerAd != null) mBannerAd.destroy();
        } catch (Throwable t) {
            Log.w(TAG, "banner destroy err", t);
        }
        try {
            if (mDrawAd != null) mDrawAd.destroy();
        } catch (Throwable t) {
            Log.w(TAG, "draw destroy err", t);
        }
        mFeedAd = null;
        mBannerAd = null;
        mDrawAd = null;
    }

    // Unwraps ContextWrappers (at most 16 levels) to find the hosting Activity.
    private Activity resolveActivity() {
        // Returns null when the instance or its context is missing. The callers then retry later
        // or skip adding the view.
        if (mUniSDKInstance == null) return null;
        Context context = mUniSDKInstance.getContext();
        int depth = 0;
        while (context != null && depth < 16) {
            if (context instanceof Activity) return (Activity) context;
            if (context instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) context).getBaseContext();
                // A wrapper whose base context is itself would loop forever, so the search stops
                // there.
                if (baseContext == context) break;
                context = baseContext;
                depth++;
            } else {
                // A context that is neither an Activity nor a wrapper cannot lead to an Activity,
                // so null is returned.
                break;
            }
        }
        return null;
    }
}
