/*
 * Exposes a JavaScript-callable ad module for a uni-app page. It starts the ad SDK once per
 * process and then loads and shows splash, interstitial, banner, feed, draw-video and reward-video
 * ads. Privacy and splash switches live in one SharedPreferences file. The static flags sSdkReady
 * and sIsInitStarted, and the static mTTAdNative, are shared by every module instance and by
 * native callers, and each load method checks ensureAdNative before building an AdSlot. Results
 * reach JS through ok/invokeFail as a JSON object with a numeric code, where 0 means success and
 * negative values are local errors. Failed loads are retried through shouldRetry/retryDelay, and
 * banner, feed, draw and splash ads sit in FrameLayouts laid over the Activity content until a
 * remove helper detaches them.
 */
package com.alnorio.slm.uni;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * uni-app 原生模块 - 穿山甲广告
 *
 * 广告类型：
 *   开屏 / 插屏 / 横幅 / 信息流 / Draw 视频 / 激励视频
 */
public class PangleAdModule extends UniModule {

    private static final String TAG = "PangleAdModule";

    // ══════════════════════════════ 公共配置 ══════════════════════════════

    private static final String APP_ID      = "YOUR_PANGLE_APP_ID";
    /**
     * Each code ID is the default used when the JS options carry no "codeId"; optString also falls
     * back to it when that key maps to null.
     */
    private static final String SPLASH_CODE_ID    = "104069541";
    private static final String INTERSTITIAL_CODE_ID = "104086098";
    private static final String BANNER_CODE_ID    = "104087228";
    private static final String FEED_CODE_ID      = "104071254";
    private static final String DRAW_CODE_ID      = "104071159";
    private static final String REWARD_CODE_ID    = "104070268";

    /**
     * Used as the splash load timeout in milliseconds whenever the caller passes no timeout, or a
     * zero or negative one.
     */
    private static final int SPLASH_TIMEOUT    = 3500; // ms
    /**
     * shouldRetry grants at most this many retries per key after the first failure, so one logical
     * load makes at most four SDK requests before the error reaches JS.
     */
    private static final int MAX_AD_RETRIES    = 3;    // 广告加载失败最大重试次数
    /**
     * retryDelay indexes this array with the retry count minus one, clamped to the last slot.
     * Retry 1 waits 1000 ms, retry 2 waits 2000 ms and retry 3 waits 4000 ms, and any larger count
     * would also get 4000 ms.
     */
    private static final long[] RETRY_DELAYS_MS = {1000L, 2000L, 4000L}; // 指数退避：1s/2s/4s

    // ── SharedPreferences ──
    private static final String PREFS_NAME        = "slm_splash_config";
    /**
     * Read by isSplashAdEnabled with a default of false, so splash preloading after init stays off
     * until setSplashConfig stores true.
     */
    private static final String KEY_SPLASH_ENABLED = "splashAdEnabled";
    /**
     * Set to true by markNativePopupHandled and cleared by resetDcloudPrivacy and
     * revokePrivacyAgreed.
     */
    private static final String KEY_NATIVE_POPUP_HANDLED = "native_popup_handled";
    /**
     * Holds the DCloud consent value captured by markNativePopupHandled; isNativeConsentGiven
     * reads it back with false as the default.
     */
    private static final String KEY_NATIVE_CONSENT = "native_consent_result";
    /**
     * Within this class it is written true only in initSDK's start-success callback, and reset to
     * false by the two privacy-clearing methods.
     */
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    // ── 浏览奖励签名密钥 ──
    private static final String BROWSE_REWARD_SECRET = "YOUR_BROWSE_REWARD_SECRET";
    /**
     * One shared generator for the whole process; generateBrowseRewardSign draws the 8 random
     * bytes of each windowId from it.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    // ── 全局 SDK 状态 ──
    static volatile boolean sSdkReady       = false;
    /**
     * Blocks a second TTAdSdk.init. Once set, initSDK answers "init in progress" instead of
     * starting the SDK again; inside this class only the start failure callback clears it.
     */
    static volatile boolean sIsInitStarted  = false;

    // ══════════════════════════════ 成员变量 ══════════════════════════════

    private static TTAdNative mTTAdNative;
    /**
     * Maps a retry key (ad type prefix plus code ID, e.g. "banner_" + codeId) to the number of
     * retries already granted. An entry is removed on a successful load or once retries run out,
     * so the next load starts again from zero.
     */
    private final Map<String, Integer> mRetryCount = new HashMap<>();

    /**
     * Base for the awaitByUser URL. A non-empty "apiBaseUrl" in loadRewardVideoAd options
     * overwrites it, and the new value stays for later calls on this instance.
     */
    private String mApiBaseUrl = "https://api.app.example";
    /**
     * Set on every loadRewardVideoAd call, or null when no token is given. It is read only when
     * the reward ad's onAdShow fires, so a later load call replaces the token used for an ad that
     * was loaded earlier but not yet shown.
     */
    private String mPendingToken = null;           // 当前激励视频的 token
    /**
     * Reset to false by showRewardVideoAd. The awaitByUser thread and onRewardArrived each check
     * it before reporting a reward, and whichever sets it first makes the other skip its result.
     */
    private volatile boolean mRewardCallbackInvoked = false;  // 互斥锁：保证只有一个成功回调
    /**
     * Cleared in onAdShow and set in onAdClose; the awaitByUser thread checks it after the request
     * returns and drops the result once the ad is closed.
     */
    private volatile boolean mAdClosed = false;              // onAdClose 已关闭标记，用于跳过后续回调
    /**
     * Published by awaitByUser right after opening the connection so that onAdClose, on another
     * thread, can call disconnect and end the blocking read early.
     */
    private volatile HttpURLConnection mAwaitConn = null;    // awaitByUser HTTP 连接，用于外部中止
    /**
     * Both values are filled from the server's "data" object only on a successful awaitByUser. The
     * reward callback parses them with Integer.parseInt and uses "100" when they are null.
     */
    private String mAwaitReward = null;            // awaitByUser 返回的奖励数量
    private String mAwaitNextReward = null;        // awaitByUser 返回的下一次奖励

    // ── 各广告类型的 Container 引用 ──
    private CSJSplashAd mSplashAd;
    private TTFullScreenVideoAd mLoadedInterstitialAd;
    private TTNativeExpressAd mLoadedBannerAd;
    private TTFeedAd mLoadedFeedAd;
    private TTRewardVideoAd mLoadedRewardAd;
    private TTFeedAd mLoadedDrawAd;
    private FrameLayout mSplashContainer;
    private FrameLayout mBannerContainer;
    private FrameLayout mFeedContainer;
    private FrameLayout mDrawContainer;

    // ══════════════════════════════ 检测方法（静态） ══════════════════════════════

    /**
     * 检测聚合 SDK 是否已完成初始化。
     */
    public static boolean isSdkReady() {
        // Reflects only the static flag; it does not check that mTTAdNative has been created.
        return sSdkReady;
    }

    /**
     * 标记 SDK 初始化已开始（供原生侧调用，防止 initSDK 重复初始化）
     */
    public static void markInitStarted() {
        // After this call, initSDK returns "init in progress" without initialising. Readiness must
        // then come from onSdkInitSuccess, because nothing in this class sets sSdkReady for a
        // start it did not run.
        sIsInitStarted = true;
    }

    /**
     * 标记 SDK 已完全初始化（供原生侧调用）
     */
    public static void onSdkInitSuccess() {
        // Sets both flags but does not create mTTAdNative; the next load call creates it through
        // ensureAdNative, and initSDK creates it on its "already initialized" branch.
        sSdkReady = true;
        sIsInitStarted = true;
    }

    /**
     * 供原生侧调用：标记原生隐私弹窗已处理，并记录用户是否同意原生 SDK 集成
     */
    public static void markNativePopupHandled(Context ctx) {
        try {
            boolean consented = false;
            // 通过反射读取 DCloud SDK 的 isAgreePrivacy()，失败则回退为 false
            try {
                // Reflection reads io.dcloud.SDK.isAgreePrivacy() as a static method. If the class
                // or method is missing, or the result is not a Boolean, consented stays false and
                // the flags below are still written.
                Class<?> sdkClass = Class.forName("io.dcloud.SDK");
                java.lang.reflect.Method m = sdkClass.getMethod("isAgreePrivacy");
                Object r = m.invoke(null);
                if (r instanceof Boolean) consented = (Boolean) r;
            } catch (Throwable t) {
                Log.w(TAG, "markNativePopupHandled: cannot read DCloud consent via reflection", t);
            }

            // Both flags go in one edit, so a reader never sees the popup marked handled without
            // its consent value. apply() writes to disk asynchronously, while the in-memory values
            // are visible at once.
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_NATIVE_POPUP_HANDLED, true)
                    .putBoolean(KEY_NATIVE_CONSENT, consented)
                    .apply();
            Log.i(TAG, "markNativePopupHandled: nativeConsented=" + consented);
        } catch (Throwable t) {
            Log.e(TAG, "markNativePopupHandled error", t);
        }
    }

    /**
     * 获取原生隐私弹窗的同意结果，读取失败时返回 false。
     */
    public static boolean isNativeConsentGiven(Context ctx) {
        try {
            // Returns false when the key was never written or the preferences cannot be read, so
            // "not asked yet" and "declined" look the same to callers.
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_NATIVE_CONSENT, false);
        } catch (Throwable t) {
            Log.e(TAG, "isNativeConsentGiven error", t);
            return false;
        }
    }

    /**
     * 获取隐私协议是否已同意（独立于原生 SDK 同意）。
     */
    public static boolean isPrivacyAgreed(Context ctx) {
        try {
            // Independent of KEY_NATIVE_CONSENT. Within this class it becomes true only after a
            // successful SDK start in initSDK, and false again after either privacy reset.
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_PRIVACY_AGREED, false);
        } catch (Throwable t) {
            Log.e(TAG, "isPrivacyAgreed error", t);
            return false;
        }
    }

    /**
     * 从 assets/gromore_config.json 读取本地媒介配置
     */
    private org.json.JSONObject loadLocalConfig(Application app) {
        // Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8. It builds
        // an org.json object, which is the type passed to
        // MediationConfig.Builder.setCustomLocalConfig. A missing file or malformed JSON returns
        // null, and initSDK then starts without a local config.
        try {
            java.io.InputStream is = app.getAssets().open("gromore_config.json");
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String json = bos.toString("UTF-8");
            Log.i(TAG, "loadLocalConfig: file size=" + json.length() + " bytes");
            return new org.json.JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "loadLocalConfig failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 获取存储的开屏广告开关状态
     */
    public static boolean isSplashAdEnabled(Context ctx) {
        // Any failure reading preferences is treated as "disabled", so a broken preference file
        // cannot start splash preloading.
        try {
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SPLASH_ENABLED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    // ══════════════════════════════ 隐私标记 ══════════════════════════════

    /**
     * 重置 DCloud 原生 SDK 的"已同意隐私协议"标记，并清除本地隐私标记。
     */
    @UniJSMethod(uiThread = false)
    public void resetDcloudPrivacy(JSONObject options, UniJSCallback callback) {
        // Runs off the UI thread (uiThread = false), so the synchronous commit below blocks only
        // the JS worker thread. With no Application it reports code -1 and changes nothing.
        try {
            Application app = resolveApplication();
            if (app == null) {
                if (callback != null) {
                    JSONObject r = new JSONObject();
                    r.put("code", -1);
                    r.put("msg", "no app");
                    callback.invoke(r);
                }
                return;
            }
            // 1) DCloud SDK API 调用
            try {
                // The DCloud flag is cleared by reflection first; if that fails, the step is only
                // logged and the local flags are still reset.
                Class<?> sdkClass = Class.forName("io.dcloud.SDK");
                java.lang.reflect.Method sm = sdkClass.getMethod("setAgreePrivacy", android.content.Context.class, boolean.class);
                sm.invoke(null, app, false);
                Log.i(TAG, "resetDcloudPrivacy: SDK.setAgreePrivacy(false) ok");
            } catch (Throwable t) {
                Log.w(TAG, "resetDcloudPrivacy: DCloud reflect failed", t);
            }

            // 2) 直接清掉 slm_splash_config 的 privacy_agreed / native_consent_result 标记
            //    使用 commit() 而非 apply()，确保立即写盘
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PRIVACY_AGREED, false)
                    .putBoolean(KEY_NATIVE_CONSENT, false)
                    .putBoolean(KEY_NATIVE_POPUP_HANDLED, false)
                    .commit();
            // All three keys are cleared, so markNativePopupHandled must run again before
            // isNativeConsentGiven can return true.
            Log.i(TAG, "resetDcloudPrivacy: all privacy flags cleared (committed)");

            // Code 0 is reported even when the reflection step failed; only an exception outside
            // it yields -99.
            if (callback != null) {
                JSONObject r = new JSONObject();
                r.put("code", 0);
                r.put("msg", "dcloud privacy reset");
                callback.invoke(r);
            }
        } catch (Throwable t) {
            Log.e(TAG, "resetDcloudPrivacy error", t);
            if (callback != null) {
                JSONObject r = new JSONObject();
                r.put("code", -99);
                r.put("msg", t.getMessage());
                callback.invoke(r);
            }
        }
    }

    /**
     * 【同步无回调】用 commit() 同步把 privacy_agreed / native_consent_result /
     * native_popup_handled 清掉。
     */
    @UniJSMethod(uiThread = false)
    public void revokePrivacyAgreed() {
        // Clears the same three keys as resetDcloudPrivacy but leaves the DCloud SDK's own flag
        // alone and gives JS no result. Every failure, including a missing Application, is only
        // logged.
        try {
            Application app = resolveApplication();
            if (app == null) {
                Log.e(TAG, "revokePrivacyAgreed: resolveApplication failed");
                return;
            }
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PRIVACY_AGREED, false)
                    .putBoolean(KEY_NATIVE_CONSENT, false)
                    .putBoolean(KEY_NATIVE_POPUP_HANDLED, false)
                    .commit();
            Log.i(TAG, "revokePrivacyAgreed: all privacy flags cleared (committed)");
        } catch (Throwable t) {
            Log.e(TAG, "revokePrivacyAgreed error", t);
        }
    }

    /**
     * 返回已记录的原生 SDK 同意结果。
     */
    @UniJSMethod(uiThread = false)
    public void getNativeConsentResult(UniJSCallback callback) {
        try {
            Application app = resolveApplication();
            // With no Application the result is still code 0 with consented false, so JS cannot
            // tell that case from a recorded refusal.
            boolean consented = app != null && isNativeConsentGiven(app);
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("consented", consented);
            if (callback != null) callback.invoke(result);
            Log.i(TAG, "getNativeConsentResult: consented=" + consented);
        } catch (Throwable t) {
            Log.e(TAG, "getNativeConsentResult error", t);
            // Only an exception in building or sending the result reaches here, and it yields code
            // -1 with consented false.
            JSONObject err = new JSONObject();
            err.put("code", -1);
            err.put("consented", false);
            if (callback != null) callback.invoke(err);
        }
    }

    /**
     * 初始化穿山甲 SDK
     * JS: PangleAd.initSDK({ debug: true })
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(JSONObject options, UniJSCallback callback) {
        // Has three outcomes: already ready, already started elsewhere, or a fresh start. Both
        // early outcomes report success to JS even though the second does not mean the SDK is
        // usable yet. Load calls keep failing with -2 until sSdkReady becomes true.
        Log.i(TAG, "initSDK called, sSdkReady=" + sSdkReady + " sIsInitStarted=" + sIsInitStarted);
        try {
            // 已初始化则直接返回成功
            if (sSdkReady) {
                // Recreates the static handle if readiness was set by native code through
                // onSdkInitSuccess and no instance has created it yet.
                ensureAdNative();
                ok(callback, "already initialized");
                return;
            }

            // 原生侧已启动初始化、等待中，不重复初始化
            if (sIsInitStarted) {
                Log.i(TAG, "initSDK: SDK init already started by native, waiting for callback");
                ok(callback, "init in progress");
                return;
            }

            Application app = resolveApplication();
            if (app == null) {
                invokeFail(callback, -1, "无法获取 Application");
                return;
            }

            // fastjson's getBooleanValue yields false for a null value; debug also stays false
            // when options are null or lack the key.
            boolean debug = options != null && options.containsKey("debug")
                    ? options.getBooleanValue("debug") : false;

            // 从 assets 加载本地媒介配置
            org.json.JSONObject localCfg = loadLocalConfig(app);
            // The builder is built even without a local config, so setMediationConfig always
            // receives an object.
            MediationConfig.Builder mediationBuilder = new MediationConfig.Builder();
            if (localCfg != null) {
                mediationBuilder.setCustomLocalConfig(localCfg);
                Log.i(TAG, "initSDK: local mediation config loaded");
            }

            Log.i(TAG, "initSDK: appId=" + APP_ID + " debug=" + debug + " useMediation=true");

            // SDK init 前先标记为开始
            sIsInitStarted = true;

            // sIsInitStarted is set just above, before init, so any initSDK call made while start
            // is still running gets "init in progress" instead of a second init.
            TTAdSdk.init(app, new TTAdConfig.Builder()
                    .appId(APP_ID)
                    .appName("示例应用")
                    .debug(debug)
                    .useMediation(true)
                    .setMediationConfig(mediationBuilder.build())
                    .build());

            // Exactly one of success and fail reports to the JS callback captured here, and they
            // may run on a different thread than this call.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // sSdkReady is set before the handle is created, so another module instance
                    // running ensureAdNative at this moment may create its own handle; the static
                    // field then keeps whichever was assigned last.
                    sSdkReady = true;
                    mTTAdNative = TTAdSdk.getAdManager().createAdNative(app);
                    Log.i(TAG, "TTAdSdk.start success, writing privacy_agreed=true");

                    // 写入 privacy_agreed
                    app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(KEY_PRIVACY_AGREED, true)
                            .apply();

                    // 同步更新 DCloud Native SDK 的内部 flag
                    try {
                        // Mirrors the stored privacy_agreed value into DCloud's own flag. A
                        // failure is only logged and does not turn the start into a failure.
                        Class<?> sdkClass = Class.forName("io.dcloud.SDK");
                        java.lang.reflect.Method m = sdkClass.getMethod("setAgreePrivacy", Context.class, boolean.class);
                        m.invoke(null, app, true);
                        Log.i(TAG, "initSDK: synced DCloud consent to true");
                    } catch (Throwable t) {
                        Log.w(TAG, "initSDK: sync DCloud consent failed (may be old SDK)", t);
                    }

                    // SDK 初始化成功后，如果开屏开关开启，立即预拉开屏广告
                    Activity activity = resolveActivity();
                    // The splash preload runs only when an Activity can be resolved and the stored
                    // splash switch is on; in every case the callback still receives "init ok".
                    if (activity != null && isSplashAdEnabled(app)) {
                        preloadAds(activity);
                    }
                    // Success is reported once the preload request is sent, not when the preload
                    // finishes.
                    ok(callback, "init ok");
                }

                @Override
                public void fail(int code, String msg) {
                    // Both flags are cleared, so a later initSDK call will run init and start
                    // again instead of returning "init in progress".
                    sSdkReady = false;
                    sIsInitStarted = false;
                    Log.e(TAG, "TTAdSdk.start fail: code=" + code + " msg=" + msg);
                    invokeFail(callback, code, msg);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "initSDK exception", t);
            // An exception from init itself lands here with code -99; sIsInitStarted may already
            // be true at that point, in which case later initSDK calls return "init in progress".
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    // 预加载 - 开屏
    private void preloadAds(Activity activity) {
        // Builds one preload request for SPLASH_CODE_ID; the numeric arguments are passed to the
        // SDK as given. Errors are only logged, so a failed preload never changes the init result.
        try {
            Log.i(TAG, "preloadAds: 开始预缓存 开屏");
            List<IMediationPreloadRequestInfo> preloadList = new ArrayList<>();

            AdSlot splashPreloadSlot = new AdSlot.Builder()
                    .setCodeId(SPLASH_CODE_ID)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build();
            List<String> spAdnIds = new ArrayList<>();
            spAdnIds.add(SPLASH_CODE_ID);
            preloadList.add(new MediationPreloadRequestInfo(3, splashPreloadSlot, spAdnIds));
            TTAdSdk.getMediationManager().preload(activity, preloadList, 1, 1);
            Log.i(TAG, "preloadAds: 请求已发出(开屏)");
        } catch (Throwable t) {
            Log.e(TAG, "preloadAds error: " + t.getMessage(), t);
        }
    }

    // ══════════════════════════════ 开屏广告 ══════════════════════════════

    /**
     * 加载开屏广告
     * JS: PangleAd.loadSplashAd({ codeId: '104069541', timeout?: 3500 })
     */
    @UniJSMethod(uiThread = true)
    public void loadSplashAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadSplashAd called");
        try {
            // Creates the static handle lazily when the SDK is ready; otherwise it fails with -2
            // before any view is touched.
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            String codeId = optString(options, "codeId", SPLASH_CODE_ID);
            // fastjson's getIntValue returns 0 for a missing key, so an absent, zero or negative
            // timeout all fall back to SPLASH_TIMEOUT.
            int timeout = options != null ? options.getIntValue("timeout") : 0;
            if (timeout <= 0) timeout = SPLASH_TIMEOUT;

            // 计算竖屏广告位尺寸
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics includes the status and navigation bars, so the slot is sized to the
            // full physical screen.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            // The target box keeps a 9:16 ratio inside the screen. For example, 1080x2400 gives ar
            // 0.45, below 0.5625, so the height becomes 1080*16/9 = 1920. A 1200x1920 screen gives
            // ar 0.625, so the width becomes 1920*9/16 = 1080.
            int expectW = dm.widthPixels;
            int expectH = dm.heightPixels;
            float ar = (float) dm.widthPixels / dm.heightPixels;
            if (ar < 0.5625f) {
                expectH = (int) (expectW * 16f / 9f);
            } else {
                expectW = (int) (expectH * 9f / 16f);
            }

            // The express size is given in dp (converted with px2dp) and the image size in raw
            // pixels; setSplashPreLoad marks the request as a splash preload.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setExpressViewAcceptedSize(px2dp(activity, expectW), px2dp(activity, expectH))
                    .setImageAcceptedSize(expectW, expectH)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setSplashPreLoad(true)
                            .build())
                    .build();

            // 先添加容器（如果没有）
            if (mSplashContainer == null) {
                // Covers the page in black while the ad loads when showSplashPlaceholder was not
                // called first. The container is added before the load so the overlay appears
                // immediately.
                mSplashContainer = new FrameLayout(activity);
                mSplashContainer.setBackgroundColor(Color.BLACK);
                mSplashContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                activity.addContentView(mSplashContainer, mSplashContainer.getLayoutParams());
                Log.i(TAG, "splash placeholder created (fallback)");
            }

            // The timeout passed as the last argument bounds the load. The JS callback hears
            // either a failure from a load or render error, or success once the ad is actually
            // shown.
            mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashLoadFail(CSJAdError error) {
                    Log.e(TAG, "splash load fail: " + error.getCode() + " " + error.getMsg());
                    // On failure the black overlay is removed before reporting, so the page
                    // becomes visible again.
                    removeSplashOverlay();
                    invokeFail(callback, error.getCode(), error.getMsg());
                }

                @Override
                public void onSplashLoadSuccess(CSJSplashAd splashAd) {
                    // Nothing is attached here; the view is only available once rendering
                    // succeeds.
                    Log.i(TAG, "splash load success");
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError error) {
                    Log.e(TAG, "splash render fail: " + error.getCode() + " " + error.getMsg());
                    removeSplashOverlay();
                    invokeFail(callback, error.getCode(), error.getMsg());
                }

                @Override
                public void onSplashRenderSuccess(CSJSplashAd splashAd) {
                    Log.i(TAG, "splash render success");
                    // A null ad reports -4, but the black overlay stays in place in this case.
                    if (splashAd == null) {
                        invokeFail(callback, -4, "广告对象为 null");
                        return;
                    }
                    mSplashAd = splashAd;

                    // 确保容器存在
                    if (mSplashContainer == null) {
                        mSplashContainer = new FrameLayout(activity);
                        mSplashContainer.setBackgroundColor(Color.BLACK);
                        mSplashContainer.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        activity.addContentView(mSplashContainer, mSplashContainer.getLayoutParams());
                    }

                    // Success reaches JS only from onSplashAdShow; closing removes the overlay
                    // without a further callback.
                    splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                        @Override
                        public void onSplashAdClick(CSJSplashAd splashAd) {
                            Log.i(TAG, "splash click");
                        }

                        @Override
                        public void onSplashAdClose(CSJSplashAd splashAd, int closeType) {
                            Log.i(TAG, "splash close");
                            // Detaches the container and clears both mSplashContainer and
                            // mSplashAd.
                            removeSplashOverlay();
                        }

                        @Override
                        public void onSplashAdShow(CSJSplashAd splashAd) {
                            Log.i(TAG, "splash show");
                            ok(callback, "splash shown");
                        }
                    });

                    // 将广告 view 添加到容器
                    View adView = splashAd.getSplashView();
                    // A View can have only one parent, so the SDK's view is detached from any
                    // earlier parent before being added here.
                    if (adView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    // Removes any earlier splash view so that only the newly rendered one sits in
                    // the container.
                    mSplashContainer.removeAllViews();
                    // Full width and content height, centred vertically on the black background;
                    // the ad is not stretched to the full screen height.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER;
                    mSplashContainer.addView(adView, lp);
                }

            }, timeout);
        } catch (Throwable t) {
            Log.e(TAG, "loadSplashAd exception", t);
            // An exception anywhere in setup also removes the placeholder so the page is not left
            // covered.
            removeSplashOverlay();
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * 在当前 Activity 上显示开屏占位
     * JS: PangleAd.showSplashPlaceholder({})
     * 参数不需要 activity，因为由原生内部获取
     */
    @UniJSMethod(uiThread = true)
    public void showSplashPlaceholder(JSONObject options, UniJSCallback callback) {
        // Calling it again while the container is attached reports "placeholder already exists"
        // and adds nothing.
        try {
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            if (mSplashContainer != null && mSplashContainer.getParent() != null) {
                ok(callback, "placeholder already exists");
                return;
            }

            // Replaces a container reference that exists but is detached, or creates the first
            // one; loadSplashAd later reuses this container.
            mSplashContainer = new FrameLayout(activity);
            mSplashContainer.setBackgroundColor(Color.BLACK);
            mSplashContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            activity.addContentView(mSplashContainer, mSplashContainer.getLayoutParams());
            Log.i(TAG, "splash placeholder created");
            ok(callback, "placeholder created");
        } catch (Throwable t) {
            Log.e(TAG, "showSplashPlaceholder error", t);
            removeSplashOverlay();
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * Does nothing to the view hierarchy when the container is null or detached. Both fields are
     * cleared even if detaching throws, because those assignments sit outside the try.
     */
    private void removeSplashOverlay() {
        try {
            if (mSplashContainer != null && mSplashContainer.getParent() != null) {
                ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeSplashOverlay error", t);
        }
        mSplashContainer = null;
        mSplashAd = null;
    }

    // ══════════════════════════════ 插屏（全屏视频广告） ══════════════════════════════

    /**
     * 加载插屏广告
     * JS: PangleAd.loadInterstitialAd({ codeId: '104086098' })
     */
    @UniJSMethod(uiThread = true)
    public void loadInterstitialAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadInterstitialAd called");
        try {
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }

            // The code ID is part of the retry key below, so retry counts for different code IDs
            // never mix.
            String codeId = optString(options, "codeId", INTERSTITIAL_CODE_ID);

            // setMuted(true) asks the mediation layer to start the full-screen video without
            // sound.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setMuted(true)
                            .build())
                    .build();

            Log.i(TAG, "loadInterstitialAd: codeId=" + codeId);
        // Asks the SDK to request any permissions it needs, using the module's context; failures
        // are logged inside the helper.
        requestPermissionIfNecessary();

            final String retryKey = "interstitial_" + codeId;
            mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "interstitial load fail: " + code + " " + msg);
                    // A retry reruns the whole method with the same options and callback after the
                    // delay, so the slot is rebuilt and the JS caller hears only the final
                    // outcome.
                    if (shouldRetry(retryKey)) {
                        Log.i(TAG, "interstitial retry " + mRetryCount.get(retryKey) + "/" + MAX_AD_RETRIES);
                        // Posted to the main looper because the method is declared with uiThread =
                        // true.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadInterstitialAd(options, callback);
                        }, retryDelay(retryKey));
                    } else {
                        invokeFail(callback, code, msg);
                    }
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    Log.i(TAG, "interstitial loaded");
                    // Both success callbacks clear the retry count and store the ad; whichever
                    // fires later replaces the reference.
                    resetRetry(retryKey);
                    mLoadedInterstitialAd = ad;
                    ok(callback, "interstitial loaded");
                }

                @Override
                public void onFullScreenVideoCached() {
                }

                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    Log.i(TAG, "interstitial cached");
                    resetRetry(retryKey);
                    mLoadedInterstitialAd = ad;
                    ok(callback, "interstitial cached");
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadInterstitialAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * 显示插屏广告
     * JS: PangleAd.showInterstitialAd()
     */
    @UniJSMethod(uiThread = true)
    public void showInterstitialAd(UniJSCallback callback) {
        Log.i(TAG, "showInterstitialAd called");
        try {
            // showInterstitialAd needs a prior successful load; the reference is cleared after
            // each show, so a second show without a new load fails with -5.
            if (mLoadedInterstitialAd == null) {
                invokeFail(callback, -5, "广告未加载");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            // Success reaches JS on onAdShow; close, skip and completion are only logged.
            mLoadedInterstitialAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "interstitial show");
                    ok(callback, "interstitial shown");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.i(TAG, "interstitial bar click");
                }

                @Override
                public void onAdClose() {
                    Log.i(TAG, "interstitial close");
                }

                @Override
                public void onVideoComplete() {
                    Log.i(TAG, "interstitial video complete");
                }

                @Override
                public void onSkippedVideo() {
                    Log.i(TAG, "interstitial skipped");
                }
            });

            mLoadedInterstitialAd.showFullScreenVideoAd(activity);
            // The reference is dropped right after the show call, so each loaded interstitial is
            // shown at most once.
            mLoadedInterstitialAd = null;
        } catch (Throwable t) {
            Log.e(TAG, "showInterstitialAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    // ══════════════════════════════ 横幅 ══════════════════════════════

    /**
     * 加载横幅广告
     * JS: PangleAd.loadBannerAd({ codeId: '104087228' })
     */
    @UniJSMethod(uiThread = true)
    public void loadBannerAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadBannerAd called");
        try {
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            String codeId = optString(options, "codeId", BANNER_CODE_ID);

            // 横幅广告尺寸：dp → px，穿山甲 SDK 接收像素值
            float density = activity.getResources().getDisplayMetrics().density;
            // Converts 320x50 dp to pixels, rounding to nearest. At density 2.75, 320*2.75+0.5 =
            // 880.5 gives 880, and 50*2.75+0.5 = 138.0 gives 138.
            int bannerW = (int) (320 * density + 0.5f);
            int bannerH = (int) (50 * density + 0.5f);

            // The pixel size is given for images and the same size converted back to dp for
            // express rendering, which gives about 320x50.18 dp in the example above.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setImageAcceptedSize(bannerW, bannerH)
                    .setExpressViewAcceptedSize(px2dp(activity, bannerW), px2dp(activity, bannerH))
                    .build();

            Log.i(TAG, "loadBannerAd: codeId=" + codeId + " density=" + density
                    + " px=" + bannerW + "x" + bannerH);

            // 先移除旧横幅
            if (mLoadedBannerAd != null) {
                // The previous banner ad is destroyed before the request, but its container stays
                // on screen until the new banner loads and removeBannerOverlay runs.
                try { mLoadedBannerAd.destroy(); } catch (Throwable t) { Log.w(TAG, "banner destroy error", t); }
                mLoadedBannerAd = null;
            }
        requestPermissionIfNecessary();

            // Keyed per code ID, like the other ad types.
            final String retryKey = "banner_" + codeId;
            mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                    // Only the first ad in the list is used.
                    if (list != null && list.size() > 0) {
                        Log.i(TAG, "banner loaded, count=" + list.size());
                        resetRetry(retryKey);
                        // Must run before list.get(0) is assigned, because removeBannerOverlay
                        // also destroys mLoadedBannerAd; here it only detaches and clears the old
                        // container.
                        removeBannerOverlay();
                        mLoadedBannerAd = list.get(0);
                        // Sets a 10 000 ms carousel interval for banners that rotate.
                        mLoadedBannerAd.setSlideIntervalTime(10 * 1000); // 自动轮播间隔

                        // 创建容器并添加到 Activity
                        mBannerContainer = new FrameLayout(activity);
                        // The banner is wrapped to its content, pinned at the top and centred
                        // horizontally over the page.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        activity.addContentView(mBannerContainer, lp);
                        // Raising z-order and elevation keeps the banner drawn above the page's
                        // own views; the feed container uses the same elevation of 100.
                        mBannerContainer.bringToFront();
                    mBannerContainer.setElevation(100);
                    Log.i(TAG, "banner container added, getting ad view...");

                        mLoadedBannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int type) {
                                Log.i(TAG, "banner click");
                            }

                            @Override
                            public void onAdShow(View view, int type) {
                                Log.i(TAG, "banner show");
                            }

                            @Override
                            public void onRenderFail(View view, String msg, int code) {
                                Log.e(TAG, "banner render fail: " + code + " " + msg);
                                // A render failure reports the SDK code; the empty container is
                                // left attached.
                                invokeFail(callback, code, msg);
                            }

                            @Override
                            public void onRenderSuccess(View view, float width, float height) {
                                Log.i(TAG, "banner render success, size=" + width + "x" + height + " view=" + (view != null ? "non-null" : "null"));
                                // 当 render success 的 view 为 null 时，通过 getExpressAdView 获取
                                if (view == null) {
                                    // Uses the ad's express view when the render callback passes
                                    // none.
                                    view = mLoadedBannerAd.getExpressAdView();
                                    Log.i(TAG, "banner getExpressAdView=" + (view != null ? "non-null" : "null"));
                                }
                                if (view != null) {
                                    // 从旧 parent 移除
                                    ViewGroup vg = (ViewGroup) view.getParent();
                                    // Detaches the view from any current parent. If the
                                    // immediate-attach path below already put this same view in
                                    // the container, it is removed and re-added rather than
                                    // duplicated.
                                    if (vg != null) vg.removeView(view);
                                    // 无论 SDK 传入的什么，都用我们的容器显示
                                    mBannerContainer.addView(view);
                                    Log.i(TAG, "banner view added, size=" + width + "x" + height
                                            + " childCount=" + mBannerContainer.getChildCount());
                                    // When both this path and the immediate path attach a view, JS
                                    // receives "banner shown" twice.
                                    ok(callback, "banner shown");
                                } else {
                                    Log.w(TAG, "banner view is null, no-fill or not ready");
                                    // Code -7 means rendering succeeded but no view could be
                                    // obtained.
                                    invokeFail(callback, -7, "Banner广告无填充");
                                }
                            }
                        });

                        // 尝试立即显示
                        View earlyView = mLoadedBannerAd.getExpressAdView();
                        // Attaches the express view right away if the SDK already has one, without
                        // waiting for onRenderSuccess.
                        Log.i(TAG, "banner getExpressAdView immediate=" + (earlyView != null ? "non-null" : "null"));
                        if (earlyView != null) {
                            ViewGroup vg = (ViewGroup) earlyView.getParent();
                            if (vg != null) vg.removeView(earlyView);
                            mBannerContainer.addView(earlyView);
                            Log.i(TAG, "banner view added immediately, childCount=" + mBannerContainer.getChildCount());
                            ok(callback, "banner shown");
                        }
                    } else {
                        Log.w(TAG, "banner load success but list empty");
                        // An empty list counts as a load result, so it is reported as -4 without
                        // retrying, and the retry count was not reset.
                        invokeFail(callback, -4, "广告列表为空");
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "banner load fail: " + code + " " + msg);
                    // Same retry scheme as the interstitial: up to three delayed reruns of
                    // loadBannerAd, then the last error goes to JS.
                    if (shouldRetry(retryKey)) {
                        Log.i(TAG, "banner retry " + mRetryCount.get(retryKey) + "/" + MAX_AD_RETRIES);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadBannerAd(options, callback);
                        }, retryDelay(retryKey));
                    } else {
                        invokeFail(callback, code, msg);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadBannerAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /** 移除横幅广告容器 */
    private void removeBannerOverlay() {
        // Detaches the container, empties it and destroys the loaded banner; both fields are
        // cleared even if a step throws.
        try {
            if (mBannerContainer != null) {
                if (mBannerContainer.getParent() != null) {
                    ((ViewGroup) mBannerContainer.getParent()).removeView(mBannerContainer);
                }
                mBannerContainer.removeAllViews();
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeBannerOverlay error", t);
        }
        mBannerContainer = null;
        if (mLoadedBannerAd != null) {
            try { mLoadedBannerAd.destroy(); } catch (Throwable t) { Log.w(TAG, "banner destroy error", t); }
            mLoadedBannerAd = null;
        }
    }

    // ══════════════════════════════ 信息流 ══════════════════════════════

    /**
     * 加载信息流广告
     * JS: PangleAd.loadFeedAd({ codeId: '104071254' })
     */
    @UniJSMethod(uiThread = true)
    public void loadFeedAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadFeedAd called");
        try {
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            String codeId = optString(options, "codeId", FEED_CODE_ID);
            // 信息流广告宽度：传 options 的 width（dp），默认全屏宽
            float density = activity.getResources().getDisplayMetrics().density;
            // Width and height come from the options in dp and are converted to pixels. With
            // density 3 and width 360, 360*3+0.5 = 1080.5 gives 1080. Missing or non-positive
            // values default to the full screen width and a third of the screen height, e.g.
            // 2400/3 = 800 px.
            int desiredWidth = options != null ? options.getIntValue("width") : 0;
            int desiredHeight = options != null ? options.getIntValue("height") : 0;
            if (desiredWidth <= 0) {
                desiredWidth = activity.getResources().getDisplayMetrics().widthPixels;
            } else {
                desiredWidth = (int) (desiredWidth * density + 0.5f); // dp → px
            }
            if (desiredHeight <= 0) {
                desiredHeight = activity.getResources().getDisplayMetrics().heightPixels / 3; // 默认屏高的 1/3
            } else {
                desiredHeight = (int) (desiredHeight * density + 0.5f); // dp → px
            }

            // One ad is requested, sized only through setImageAcceptedSize in pixels.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setImageAcceptedSize(desiredWidth, desiredHeight)
                    .setAdCount(1)
                    .build();

            Log.i(TAG, "loadFeedAd: codeId=" + codeId + " size=" + desiredWidth + "x" + desiredHeight + " density=" + density);
        requestPermissionIfNecessary();

            final String retryKey = "feed_" + codeId;
            mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                @Override
                public void onFeedAdLoad(List<TTFeedAd> list) {
                    // The retry count is cleared before the empty check, so an empty list ends the
                    // load with -4 and leaves no retries pending.
                    resetRetry(retryKey);
                    if (list == null || list.size() == 0) {
                        Log.w(TAG, "feed load success but list empty");
                        invokeFail(callback, -4, "广告列表为空");
                        return;
                    }
                    Log.i(TAG, "feed loaded, count=" + list.size());
                    // Runs before the new ad is stored, so it destroys only the previous feed ad
                    // and its container.
                    removeFeedOverlay();
                    mLoadedFeedAd = list.get(0);

                    // 判断模板渲染（信息流是否也走 express 模式）
                    MediationNativeManager mgr = mLoadedFeedAd.getMediationManager();
                    Log.i(TAG, "feed manager=" + (mgr != null ? "non-null" : "NULL"));
                    // The mediation manager decides between template rendering and using the view
                    // directly; when it is missing, the template path is used.
                    if (mgr != null) {
                        boolean express = mgr.isExpress();
                        Log.i(TAG, "feed isExpress=" + express);
                        if (express) {
                            showExpressFeedAd(activity, callback);
                        } else {
                            showNativeFeedAd(activity, callback);
                        }
                    } else {
                        Log.w(TAG, "feed manager is null, fallback to express mode");
                        showExpressFeedAd(activity, callback);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "feed load fail: code=" + code + " msg=" + msg);
                    // Same delayed rerun of the whole method as the other ad types, keyed by
                    // "feed_" + codeId.
                    if (shouldRetry(retryKey)) {
                        Log.i(TAG, "feed retry " + mRetryCount.get(retryKey) + "/" + MAX_AD_RETRIES);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadFeedAd(options, callback);
                        }, retryDelay(retryKey));
                    } else {
                        invokeFail(callback, code, msg);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadFeedAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /** 显示模板渲染信息流广告 */
    private void showExpressFeedAd(Activity activity, UniJSCallback callback) {
        // Requires mLoadedFeedAd to be set. The listener is installed before render() so that no
        // render result is missed, and success or failure reaches JS asynchronously from the
        // listener.
        Log.i(TAG, "showExpressFeedAd start");
        mLoadedFeedAd.setExpressRenderListener(new MediationExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                Log.i(TAG, "feed express onRenderSuccess: size=" + width + "x" + height
                        + " view=" + (view != null ? "non-null" : "NULL") + " isExpress=" + isExpress);
                // The view shown is taken from getAdView, not from the view argument of the
                // callback.
                View adView = mLoadedFeedAd.getAdView();
                Log.i(TAG, "feed express getAdView=" + (adView != null
                        ? adView.getClass().getSimpleName() + " measured=" + adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight()
                        : "NULL"));
                if (adView != null) {
                    addFeedViewToActivity(activity, adView, callback);
                } else {
                    Log.w(TAG, "feed express getAdView returned null");
                    invokeFail(callback, -7, "信息流广告View为空");
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e(TAG, "feed express render fail: code=" + code + " msg=" + msg);
                // Render failure reports the SDK code directly; no retry happens at this stage.
                invokeFail(callback, code, msg);
            }

            @Override
            public void onAdShow() {
                Log.i(TAG, "feed express show");
            }

            @Override
            public void onAdClick() {
                Log.i(TAG, "feed express click");
            }
        });
        mLoadedFeedAd.render();
        Log.i(TAG, "feed express render() called");
    }

    /** 显示自渲染信息流广告 */
    private void showNativeFeedAd(Activity activity, UniJSCallback callback) {
        // Attaches getAdView directly with no render step; a null view fails with -7.
        Log.i(TAG, "showNativeFeedAd start");
        View adView = mLoadedFeedAd.getAdView();
        Log.i(TAG, "feed native getAdView=" + (adView != null ? adView.getClass().getSimpleName() : "NULL"));
        if (adView != null) {
            addFeedViewToActivity(activity, adView, callback);
        } else {
            Log.w(TAG, "feed native getAdView is null, no view to show");
            invokeFail(callback, -7, "信息流自渲染广告View为空");
        }
    }

    /** 把信息流的 View 添加到 Activity 根布局 */
    private void addFeedViewToActivity(Activity activity, View adView, UniJSCallback callback) {
        // 先移除旧容器
        if (mFeedContainer != null && mFeedContainer.getParent() != null) {
            // Only detaches the previous container. Its ad was already destroyed by
            // removeFeedOverlay when the load succeeded.
            Log.i(TAG, "feed removing old container");
            ((ViewGroup) mFeedContainer.getParent()).removeView(mFeedContainer);
        }

        // 移除 adView 的旧 parent
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        // A fresh full-width container is pinned at the top; its height follows the ad view.
        mFeedContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        activity.addContentView(mFeedContainer, lp);
        mFeedContainer.addView(adView);
        // 确保容器在最上层可见
        mFeedContainer.bringToFront();
        // Elevation 100 matches the banner and is above the draw container's 50.
        mFeedContainer.setElevation(100);
        // 布局后再次置顶，并记录测量尺寸
        mFeedContainer.post(() -> {
            // The posted block runs after the container has been laid out; it raises the container
            // again and logs the measured sizes of the container and its first child.
            mFeedContainer.bringToFront();
            mFeedContainer.setElevation(100);
            Log.i(TAG, "feed post: container measured=" + mFeedContainer.getMeasuredWidth() + "x" + mFeedContainer.getMeasuredHeight()
                    + " childCount=" + mFeedContainer.getChildCount());
            if (mFeedContainer.getChildCount() > 0) {
                View child = mFeedContainer.getChildAt(0);
                Log.i(TAG, "feed post: child measured=" + child.getMeasuredWidth() + "x" + child.getMeasuredHeight()
                        + " visibility=" + child.getVisibility());
            }
        });
        Log.i(TAG, "feed view added to activity, elevation=" + mFeedContainer.getElevation());

        // Success is reported as soon as the view is attached; impressions and clicks are only
        // logged.
        ok(callback, "feed shown");
    }

    /**
     * Same cleanup as removeBannerOverlay, for the feed container and ad.
     */
    private void removeFeedOverlay() {
        try {
            if (mFeedContainer != null) {
                if (mFeedContainer.getParent() != null) {
                    ((ViewGroup) mFeedContainer.getParent()).removeView(mFeedContainer);
                }
                mFeedContainer.removeAllViews();
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeFeedOverlay error", t);
        }
        mFeedContainer = null;
        if (mLoadedFeedAd != null) {
            try { mLoadedFeedAd.destroy(); } catch (Throwable t) { Log.w(TAG, "feed destroy error", t); }
            mLoadedFeedAd = null;
        }
    }

    // ══════════════════════════════ 激励视频 ══════════════════════════════

    /**
     * 加载激励视频广告
     * JS: PangleAd.loadRewardVideoAd({ codeId: '104070268' })
     */
    @UniJSMethod(uiThread = true)
    public void loadRewardVideoAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadRewardVideoAd called");
        try {
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }

            String codeId = optString(options, "codeId", REWARD_CODE_ID);
            // fastjson's getIntValue returns 0 for a missing key, so 10 applies here only when
            // options are null; the builder below also maps 0 or negative amounts to 10.
            int rewardAmount = options != null ? options.getIntValue("rewardAmount") : 10;
            String rewardName = optString(options, "rewardName", "金币");
            String extra = optString(options, "extra", null);
            // An empty apiBaseUrl keeps whatever base the field already holds, including one set
            // by an earlier call.
            String apiBaseUrl = optString(options, "apiBaseUrl", "");
            if (apiBaseUrl != null && !apiBaseUrl.isEmpty()) {
                mApiBaseUrl = apiBaseUrl;
            }

            // token 由业务方传入，缺失时激励视频仍然加载，但不调用 awaitByUser
            String token = optString(options, "token", "");
            // An empty or missing token becomes null, which later makes onAdShow skip the server
            // poll.
            mPendingToken = (token != null && !token.isEmpty()) ? token : null;

            MediationAdSlot.Builder mediationBuilder = new MediationAdSlot.Builder()
                    .setRewardName(rewardName != null ? rewardName : "金币")
                    .setRewardAmount(rewardAmount > 0 ? rewardAmount : 10);
            if (extra != null && extra.length() > 0) {
                // The extra string is attached to the mediation slot under the key "gromoreExtra"
                // only when it is non-empty.
                mediationBuilder.setExtraObject("gromoreExtra", extra);
            }

            AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setMediationAdSlot(mediationBuilder.build());
            // 有 token 时作为 userID 传入
            if (mPendingToken != null && !mPendingToken.isEmpty()) {
                // The same token also becomes the slot's user ID.
                adSlotBuilder.setUserID(mPendingToken);
            }

            AdSlot adSlot = adSlotBuilder.build();
            // Used only for logging; a result within 500 ms is logged as served from the preload
            // cache.
            final long loadStartMs = System.currentTimeMillis();
            Log.i(TAG, "loadRewardVideoAd: codeId=" + codeId + " reward=" + rewardAmount + " " + rewardName);
        requestPermissionIfNecessary();

            // Retry counts are kept per code ID under the "reward_" prefix.
            final String retryKey = "reward_" + codeId;
            mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    long elapsed = System.currentTimeMillis() - loadStartMs;
                    Log.i(TAG, "reward loaded, 耗时=" + elapsed + "ms" + (elapsed < 500 ? " (预缓存命中!)" : ""));
                    resetRetry(retryKey);
                    mLoadedRewardAd = ad;
                    ok(callback, "reward video loaded");
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "reward load fail: " + code + " " + msg);
                    if (shouldRetry(retryKey)) {
                        Log.i(TAG, "reward retry " + mRetryCount.get(retryKey) + "/" + MAX_AD_RETRIES);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadRewardVideoAd(options, callback);
                        }, retryDelay(retryKey));
                    } else {
                        invokeFail(callback, code, msg);
                    }
                }

                @Override
                public void onRewardVideoCached() {
                }

                @Override
                public void onRewardVideoCached(TTRewardVideoAd ad) {
                    long elapsed = System.currentTimeMillis() - loadStartMs;
                    Log.i(TAG, "reward cached, 耗时=" + elapsed + "ms" + (elapsed < 500 ? " (预缓存命中!)" : ""));
                    resetRetry(retryKey);
                    mLoadedRewardAd = ad;
                    ok(callback, "reward video loaded and cached");
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadRewardVideoAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * 显示激励视频广告
     * JS: PangleAd.showRewardVideoAd()
     */
    @UniJSMethod(uiThread = true)
    public void showRewardVideoAd(UniJSCallback callback) {
        Log.i(TAG, "showRewardVideoAd called");
        try {
            // Needs a prior successful load; the reference is cleared after each show.
            if (mLoadedRewardAd == null) {
                invokeFail(callback, -5, "广告未加载");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            // 重置互斥锁
            mRewardCallbackInvoked = false;

            // The reward is reported to JS from one of two sources: the awaitByUser thread started
            // in onAdShow, or onRewardArrived. mRewardCallbackInvoked lets the first of them
            // through and makes the other skip.
            mLoadedRewardAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "reward onAdShow");
                        // 重置关闭标记（允许回调）
                        mAdClosed = false;
                        // 有 token 时才调用 awaitByUser
                        final String token = mPendingToken;
                        if (token == null || token.isEmpty()) {
                            Log.i(TAG, "onAdShow: no token, skip awaitByUser");
                            return;
                        }
                        // The poll runs on its own thread because awaitByUser blocks on the
                        // network for up to 5 s to connect and 35 s to read, and Android forbids
                        // network calls on the main thread.
                        new Thread(() -> {
                            Log.i(TAG, "onAdShow: start awaitByUser");
                            String awaitRes = awaitByUser(token);
                            Log.i(TAG, "onAdShow: awaitByUser result=" + awaitRes);
                            // 关闭后 awaitByUser 不应回调（避免误发金币）
                            if (mAdClosed) {
                                Log.i(TAG, "onAdShow: ad closed, skip callback");
                                return;
                            }
                            // Only a server result of "ok" while no reward has been reported yet
                            // produces a callback; "error" results are dropped without telling JS.
                            if ("ok".equals(awaitRes) && !mRewardCallbackInvoked) {
                                mRewardCallbackInvoked = true;
                                // "100" stands in when the server's data had no reward or
                                // nextReward field.
                                String reward = mAwaitReward != null ? mAwaitReward : "100";
                                String nextReward = mAwaitNextReward != null ? mAwaitNextReward : "100";
                                JSONObject result = new JSONObject();
                                result.put("code", 0);
                                result.put("isRewardValid", true);
                                result.put("rewardAmount", Integer.parseInt(reward));
                                result.put("nextRewardAmount", Integer.parseInt(nextReward));
                                result.put("msg", "金币已到账");
                                // The JS callback is invoked from this background thread.
                                invoke(callback, result);
                            }
                        }).start();
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.i(TAG, "reward bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.i(TAG, "reward onAdClose");
                        // 关闭后中断 awaitByUser，避免误发金币
                        mAdClosed = true;
                        // Disconnecting makes the blocking read in awaitByUser fail, so it returns
                        // "error" and the thread ends without a callback.
                        if (mAwaitConn != null) {
                            Log.i(TAG, "onAdClose: disconnect await conn");
                            try { mAwaitConn.disconnect(); } catch (Exception t) { /* ignore */ }
                            mAwaitConn = null;
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.i(TAG, "reward video complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.i(TAG, "reward skipped");
                    }

                    @Override
                    public void onVideoError() {
                        Log.e(TAG, "reward video error");
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extras) {
                        Log.i(TAG, "onRewardArrived: valid=" + isRewardValid + " type=" + rewardType);
                        // 互斥锁：如果 awaitByUser 已经回调过成功，直接跳过
                        if (mRewardCallbackInvoked) {
                            return;
                        }
                        mRewardCallbackInvoked = true;
                        // transId comes from the extras Bundle and is sent as an empty string when
                        // absent.
                        String transId = extras != null ? extras.getString("transId") : null;
                        JSONObject result = new JSONObject();
                        // An invalid reward still sets the flag, so a later awaitByUser success
                        // for this show is skipped and JS receives code -6.
                        result.put("code", isRewardValid ? 0 : -6);
                        result.put("isRewardValid", isRewardValid);
                        result.put("transId", transId != null ? transId : "");
                        result.put("msg", isRewardValid ? "奖励已发放" : "未满足奖励条件");
                        invoke(callback, result);
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                        // 未使用
                    }
                });
            mLoadedRewardAd.showRewardVideoAd(activity);
            // The reference is cleared right after the show call; mPendingToken is kept, and
            // onAdShow reads it after this line.
            mLoadedRewardAd = null;
        } catch (Throwable t) {
            Log.e(TAG, "showRewardVideoAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * Sends a GET to mApiBaseUrl plus a fixed path with the token as a Bearer header. It returns
     * "ok" only for HTTP 200 with data.status equal to "ok", and every other outcome, including
     * exceptions and a disconnect from onAdClose, returns "error".
     */
    private String awaitByUser(String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(mApiBaseUrl + "/mobile/signin/adReward/awaitByUser").openConnection();
            // Published before the request starts so that onAdClose can abort it.
            mAwaitConn = conn;
            conn.setConnectTimeout(5000);
            // The 35 s read timeout bounds how long the server may hold the request open before
            // answering.
            conn.setReadTimeout(35000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);

            int code = conn.getResponseCode();
            if (code == 200) {
                // Lines are read with the platform default charset and joined without separators,
                // which leaves JSON content unchanged.
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                JSONObject json = JSON.parseObject(sb.toString());
                JSONObject data = json.getJSONObject("data");
                // A body without a "data" object yields null here and falls through to "error"; a
                // body that is not JSON throws and also gives "error".
                if (data != null && "ok".equals(data.getString("status"))) {
                    // 保存返回的奖励数量
                    mAwaitReward = data.getString("reward");
                    mAwaitNextReward = data.getString("nextReward");
                    return "ok";
                }
            }
            return "error";
        } catch (Exception e) {
            Log.e(TAG, "awaitByUser error: " + e.getMessage());
            return "error";
        } finally {
            // The connection is always closed here, whether the call succeeded, failed or was
            // already disconnected by onAdClose.
            if (conn != null) {
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of data under key, 64 characters for the 32-byte
     * digest. Any exception returns an empty string, which callers pass on as the sign.
     */
    private static String hmacSha256(String data, String key) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            byte[] hash = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // %02x on a byte prints two digits even for negative bytes, so -1 becomes "ff" and 10
            // becomes "0a".
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 生成浏览奖励签名和 windowId
     * JS: PangleAd.generateBrowseRewardSign({ token, key })
     */
    @UniJSMethod(uiThread = false)
    public void generateBrowseRewardSign(JSONObject params, UniJSCallback cb) {
        // Missing token or key become empty strings and are still signed.
        String token = optString(params, "token", "");
        String key = optString(params, "key", "");

        // windowId: w-{timestamp}-{16位hex}
        byte[] randomBytes = new byte[8];
        // Eight random bytes produce the 16 hex characters at the end of the windowId.
        sRandom.nextBytes(randomBytes);
        StringBuilder rndHex = new StringBuilder();
        for (byte b : randomBytes) rndHex.append(String.format("%02x", b));
        // windowId takes its own clock reading; timestamp below is read separately and is the
        // value both signed and returned.
        String windowId = "w-" + System.currentTimeMillis() + "-" + rndHex;
        long timestamp = System.currentTimeMillis();

        // sign = HMAC-SHA256(payload, secret)
        String payload = token + "|" + windowId + "|" + timestamp;
        // The HMAC key is the constant secret joined to the caller's key with '|', and the payload
        // is "token|windowId|timestamp" in that order.
        String secret = BROWSE_REWARD_SECRET + "|" + key;
        String sign = hmacSha256(payload, secret);

        JSONObject result = new JSONObject();
        result.put("windowId", windowId);
        result.put("timestamp", timestamp);
        result.put("sign", sign);
        // Runs off the UI thread; the result carries windowId, timestamp and sign, with no code
        // field.
        invoke(cb, result);
    }

    // ══════════════════════════════ Draw 视频 ══════════════════════════════

    /**
     * 加载 Draw 视频广告
     * JS: PangleAd.loadDrawAd({ codeId: '104071159' })
     */
    @UniJSMethod(uiThread = true)
    public void loadDrawAd(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "loadDrawAd called");
        try {
            if (!ensureAdNative()) {
                invokeFail(callback, -2, "SDK 未初始化");
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                invokeFail(callback, -3, "无法获取 Activity");
                return;
            }

            String codeId = optString(options, "codeId", DRAW_CODE_ID);
            // One draw ad is requested with no size hints.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .setAdCount(1)
                    .build();

            Log.i(TAG, "loadDrawAd: codeId=" + codeId);
        requestPermissionIfNecessary();

            final String retryKey = "draw_" + codeId;
            mTTAdNative.loadDrawFeedAd(adSlot, new TTAdNative.DrawFeedAdListener() {
                @Override
                public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
                    // Unlike the feed path, an empty list does not clear the retry count before
                    // reporting -4.
                    if (list == null || list.size() == 0) {
                        Log.w(TAG, "draw load success but list empty");
                        invokeFail(callback, -4, "广告列表为空");
                        return;
                    }
                    Log.i(TAG, "draw loaded, count=" + list.size());
                    resetRetry(retryKey);
                    // Runs before the new ad is stored, so only the previous draw ad and container
                    // are destroyed.
                    removeDrawOverlay();
                    mLoadedDrawAd = list.get(0);

                    // Draw 视频使用 MediationExpressRenderListener 渲染
                    mLoadedDrawAd.setExpressRenderListener(new MediationExpressRenderListener() {
                        @Override
                        public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                            Log.i(TAG, "draw render success, size=" + width + "x" + height + " isExpress=" + isExpress);
                            // mLoadedDrawAd is null here only if removeDrawOverlay ran after
                            // render() was called.
                            if (mLoadedDrawAd != null) {
                                View adView = mLoadedDrawAd.getAdView();
                                if (adView != null) {
                                    ViewGroup vg = (ViewGroup) adView.getParent();
                                    if (vg != null) vg.removeView(adView);
                                    // 移除旧容器
                                    if (mDrawContainer != null && mDrawContainer.getParent() != null) {
                                        ((ViewGroup) mDrawContainer.getParent()).removeView(mDrawContainer);
                                    }
                                    // The container sits at the top with elevation 50, below the
                                    // banner and feed containers at 100.
                                    mDrawContainer = new FrameLayout(activity);
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    lp.gravity = Gravity.TOP;
                                    activity.addContentView(mDrawContainer, lp);
                                    mDrawContainer.addView(adView, new FrameLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    mDrawContainer.bringToFront();
                                    mDrawContainer.setElevation(50);
                                    // Raises the container again after layout, the same way the
                                    // feed path does.
                                    mDrawContainer.post(() -> {
                                        mDrawContainer.bringToFront();
                                        mDrawContainer.setElevation(50);
                                    });
                                    Log.i(TAG, "draw view added to activity");
                                } else {
                                    Log.w(TAG, "draw getAdView returned null");
                                    invokeFail(callback, -7, "Draw广告View为空");
                                    return;
                                }
                            }
                            ok(callback, "draw shown");
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            Log.e(TAG, "draw render fail: " + code + " " + msg);
                            invokeFail(callback, code, msg);
                        }

                        @Override
                        public void onAdShow() {
                            Log.i(TAG, "draw show");
                        }

                        @Override
                        public void onAdClick() {
                            Log.i(TAG, "draw click");
                        }
                    });
                    // render() starts the asynchronous render; the listener above attaches the
                    // view and reports the result.
                    mLoadedDrawAd.render();
                }

                @Override
                public void onError(int code, String msg) {
                    // Load errors get the same delayed reruns as the other ad types, keyed by
                    // "draw_" + codeId.
                    Log.e(TAG, "draw load fail: " + code + " " + msg);
                    if (shouldRetry(retryKey)) {
                        Log.i(TAG, "draw retry " + mRetryCount.get(retryKey) + "/" + MAX_AD_RETRIES);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            loadDrawAd(options, callback);
                        }, retryDelay(retryKey));
                    } else {
                        invokeFail(callback, code, msg);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadDrawAd exception", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * Same cleanup as removeBannerOverlay, for the draw container and ad.
     */
    private void removeDrawOverlay() {
        try {
            if (mDrawContainer != null) {
                if (mDrawContainer.getParent() != null) {
                    ((ViewGroup) mDrawContainer.getParent()).removeView(mDrawContainer);
                }
                mDrawContainer.removeAllViews();
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeDrawOverlay error", t);
        }
        mDrawContainer = null;
        if (mLoadedDrawAd != null) {
            try { mLoadedDrawAd.destroy(); } catch (Throwable t) { Log.w(TAG, "draw destroy error", t); }
            mLoadedDrawAd = null;
        }
    }

    // ══════════════════════════════ 移除所有广告 ══════════════════════════════

    /**
     * 移除所有广告
     * JS: PangleAd.removeAllAds()
     */
    @UniJSMethod(uiThread = true)
    public void removeAllAds(UniJSCallback callback) {
        // Clears banner, feed and draw only. The splash overlay and any loaded interstitial or
        // reward ad are left as they are.
        Log.i(TAG, "removeAllAds called");
        removeBannerOverlay();
        removeFeedOverlay();
        removeDrawOverlay();
        ok(callback, "all ads removed");
    }

    // ══════════════════════════════ 开屏开关 ══════════════════════════════

    /**
     * 设置开屏广告开关
     * JS: PangleAd.setSplashConfig({ splashAdEnabled: true/false })
     */
    @UniJSMethod(uiThread = false)
    public void setSplashConfig(JSONObject options, UniJSCallback callback) {
        try {
            // A missing key or null options store false, which turns splash preloading off.
            boolean enabled = options != null && options.getBooleanValue("splashAdEnabled");
            Application app = resolveApplication();
            if (app == null) {
                invokeFail(callback, -1, "无法获取 Application");
                return;
            }
            app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_SPLASH_ENABLED, enabled)
                    .apply();
            // apply() stores the value asynchronously; it takes effect at the next successful
            // initSDK start.
            Log.i(TAG, "setSplashConfig: splashAdEnabled=" + enabled);
            ok(callback, "saved");
        } catch (Throwable t) {
            Log.e(TAG, "setSplashConfig error", t);
            invokeFail(callback, -99, t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    // ══════════════════════════════ 内部工具方法 ══════════════════════════════

    /** 解析 Context → Activity */
    private Activity resolveActivity() {
        // Unwraps ContextWrapper layers until an Activity is found, giving up after 16 steps, at a
        // context that is not a wrapper, or at a wrapper whose base is itself. For example, a
        // ContextThemeWrapper around an Activity resolves in one step.
        if (mUniSDKInstance == null) return null;
        Context ctx = mUniSDKInstance.getContext();
        int step = 0;
        while (ctx != null && step < 16) {
            if (ctx instanceof Activity) return (Activity) ctx;
            if (!(ctx instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) ctx).getBaseContext();
            if (base == ctx) return null;
            ctx = base;
            step++;
        }
        return null;
    }

    /** 解析 Context → Application */
    private Application resolveApplication() {
        // Returns null when there is no module instance, no context, or an application context
        // that is not an Application.
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) return null;
        Context app = ctx.getApplicationContext();
        if (app instanceof Application) return (Application) app;
        return null;
    }

    /** 确保 mTTAdNative 已创建，SDK 已就绪时按需补创建 */
    private boolean ensureAdNative() {
        // Returns true if a handle exists. Otherwise it creates one only when the SDK is ready and
        // an Application is available, and returns false in every other case.
        if (mTTAdNative != null) return true;
        if (sSdkReady) {
            Application app = resolveApplication();
            if (app != null) {
                mTTAdNative = TTAdSdk.getAdManager().createAdNative(app);
                Log.i(TAG, "mTTAdNative lazily created (static)");
                return true;
            }
        }
        return false;
    }

    /** px → dp */
    private static float px2dp(Context ctx, float px) {
        // Divides by display density; for example 1080 px at density 3 gives 360 dp.
        float scale = ctx.getResources().getDisplayMetrics().density;
        return px / scale;
    }

    /** 重置重试计数 */
    private void resetRetry(String retryKey) {
        // Called on every successful load so that the next failure starts again at the first
        // retry.
        mRetryCount.remove(retryKey);
    }

    /** 业务代码中处理权限申请 */
    private void requestPermissionIfNecessary() {
        try {
            // A null module instance makes this throw, which the catch below logs instead of
            // failing the load.
            TTAdSdk.getAdManager().requestPermissionIfNecessary(mUniSDKInstance.getContext());
        } catch (Throwable t) {
            Log.w(TAG, "requestPermission error", t);
        }
    }

    /** 判断是否应该重试 */
    private boolean shouldRetry(String retryKey) {
        // Counts retries per key. Failures one to three store 1, 2 and 3 and return true. The
        // fourth finds 3, removes the entry and returns false, so the next load of that key starts
        // fresh.
        int count = mRetryCount.getOrDefault(retryKey, 0);
        if (count < MAX_AD_RETRIES) {
            mRetryCount.put(retryKey, count + 1);
            return true;
        }
        mRetryCount.remove(retryKey);
        return false;
    }

    /** 获取重试延迟时间（指数退避） */
    private long retryDelay(String retryKey) {
        // Called after shouldRetry has incremented the count, so count 1 maps to index 0 (1000 ms)
        // and count 3 to index 2 (4000 ms). A missing entry is treated as 1.
        int count = mRetryCount.getOrDefault(retryKey, 1);
        int index = Math.min(count - 1, RETRY_DELAYS_MS.length - 1);
        return RETRY_DELAYS_MS[index];
    }

    /** 从 JSONObject 安全取字符串 */
    private static String optString(JSONObject params, String key, String def) {
        // A missing key or null value returns def. fastjson's getString returns non-string values
        // in their string form.
        if (params == null || !params.containsKey(key)) return def;
        String val = params.getString(key);
        return val != null ? val : def;
    }

    /** 成功回调 */
    private static void ok(UniJSCallback callback, String msg) {
        // Every success result has code 0 and a msg, falling back to "success" when msg is null.
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("msg", msg != null ? msg : "success");
        invoke(callback, res);
    }

    /** 失败回调 */
    private static void invokeFail(UniJSCallback callback, int code, String msg) {
        // Each failure is logged, and a null msg is sent as an empty string so JS always sees both
        // fields.
        Log.w(TAG, "invokeFail -> code=" + code + " msg=" + msg);
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg != null ? msg : "");
        invoke(callback, res);
    }

    /** 安全调用 JS 回调（防空） */
    private static void invoke(UniJSCallback callback, JSONObject result) {
        // A null callback is ignored, so methods can be called from JS without one.
        if (callback != null) {
            callback.invoke(result);
        }
    }
}
