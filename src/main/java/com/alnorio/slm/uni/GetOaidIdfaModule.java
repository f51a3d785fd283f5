/*
 * Collects device identifiers and returns them to uni-app JS as one JSON payload: the MSA OAID via
 * MdidSdkHelper, Android ID, a hash of build fields, and two UUIDs kept in SharedPreferences. The
 * first getDeviceInfo call starts SDK init. The payload is cached in static sCached under
 * CACHE_LOCK, and every callback waiting in PENDING gets its own copy through drainPending. An
 * 8-second main-thread timer fills the cache with a payload without OAID if the SDK listener has
 * not answered by then, so queued callbacks are not left waiting. Once something is cached, later
 * calls answer straight from it.
 */
package com.alnorio.slm.uni;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 封装 MSA（移动安全联盟）OAID 等设备标识的获取。
 */
public class GetOaidIdfaModule extends UniModule {

    private static final String TAG = "GetOaidIdfaModule";

    /**
     * SharedPreferences file and keys that keep GUID and ClientId stable across launches.
     */
    private static final String PREFS = "slm_get_oaid_idfa";
    private static final String KEY_GUID = "guid";
    private static final String KEY_CLIENT = "client_id";

    /**
     * Read and written under CACHE_LOCK; a non-null value means an answer is ready.
     */
    private static JSONObject sCached;
    /**
     * Set once under the class lock, so InitSdk starts only for the first caller in the process.
     */
    private static volatile boolean sInitStarted;
    /**
     * Set before posting, so later calls skip scheduling another timer.
     */
    private static volatile boolean sTimeoutPosted;
    private static final Object CACHE_LOCK = new Object();
    private static final ConcurrentLinkedQueue<UniJSCallback> PENDING = new ConcurrentLinkedQueue<>();

    /**
     * Used both for the timeout timer and for moving callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static JSONObject snapshotCache() {
        synchronized (CACHE_LOCK) {
            return sCached;
        }
    }

    private void scheduleTimeoutFallback() {
        if (sTimeoutPosted) {
            return;
        }
        sTimeoutPosted = true;
        // After 8000 ms, an already filled cache is simply drained. Otherwise a no-OAID payload is
        // stored only if the cache is still empty, so a real SDK result that arrives first wins.
        mainHandler.postDelayed(() -> {
            JSONObject snap = snapshotCache();
            if (snap != null) {
                drainPending(snap);
                return;
            }
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            Context app = ctx != null ? ctx.getApplicationContext() : null;
            JSONObject fb = buildPayload(app, false, null);
            synchronized (CACHE_LOCK) {
                if (sCached == null) {
                    sCached = fb;
                }
            }
            drainPending(snapshotCache());
        }, 8000L);
    }

    /**
     * 异步初始化 MSA SDK 获取设备标识，并缓存结果。
     */
    @UniJSMethod(uiThread = false)
    public void getDeviceInfo(UniJSCallback callback) {
        // With no callback there is no one to answer, so init is not started either.
        if (callback == null) {
            return;
        }

        JSONObject snap = snapshotCache();
        if (snap != null) {
            invokeOk(callback, copyJson(snap));
            return;
        }

        // Queue before the init check, then look at the cache again: a concurrent init that
        // cached and drained between the snapshot above and the enqueue would not drain it.
        PENDING.add(callback);
        snap = snapshotCache();
        if (snap != null) {
            drainPending(snap);
            return;
        }

        synchronized (GetOaidIdfaModule.class) {
            // Later callers that arrive before a result only make sure the timer exists and then
            // wait in the queue.
            if (sInitStarted) {
                scheduleTimeoutFallback();
                return;
            }
            sInitStarted = true;
        }
        Context resolved = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        Context app = resolved != null ? resolved.getApplicationContext() : null;
        if (app == null) {
            // With no context, the payload has empty OAID and AndroidID and fresh UUIDs that are
            // not persisted.
            flushAllPending(buildPayload(null, false, null));
            return;
        }

        // Posted before InitSdk, so the listener and the timer race, and whichever fills the cache
        // first answers the queue.
        scheduleTimeoutFallback();

        try {
            int code = MdidSdkHelper.InitSdk(app, true,
                    new IIdentifierListener() {
                        @Override
                        public void OnSupport(boolean listenerSupport, IdSupplier ids) {
                            // The listener overwrites the cache unconditionally, even after a
                            // timeout payload has been stored.
                            JSONObject payload = buildPayload(app, listenerSupport, ids);
                            synchronized (CACHE_LOCK) {
                                sCached = payload;
                            }
                            drainPending(payload);
                        }
                    });

            // Covers a listener that already ran inside InitSdk, so its callers are answered now.
            synchronized (CACHE_LOCK) {
                if (sCached != null) {
                    drainPending(snapshotCache());
                    return;
                }
            }

            // 1008610 / 1008614 以外的返回码：直接使用不含 OAID 的结果
            if (code != 1008614 && code != 1008610) {
                JSONObject payload = buildPayload(app, false, null);
                synchronized (CACHE_LOCK) {
                    sCached = payload;
                }
                drainPending(payload);
            }
        } catch (Throwable t) {
            Log.e(TAG, "InitSdk", t);
            // A throwing init is handled like an unsupported device: a no-OAID payload is cached
            // and drained.
            JSONObject payload = buildPayload(app, false, null);
            synchronized (CACHE_LOCK) {
                sCached = payload;
            }
            drainPending(payload);
        }
    }

    /** 非主线程时切回主线程再回调。 */
    private void invokeOk(final UniJSCallback callback, final JSONObject payload) {
        if (callback == null) {
            return;
        }
        final JSONObject body = payload != null ? payload : new JSONObject();
        // A payload that already has a code keeps it; the default is 0.
        if (!body.containsKey("code")) {
            body.put("code", 0);
        }
        // getDeviceInfo runs off the UI thread, so replies are posted to the main looper.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.invoke(body);
        } else {
            mainHandler.post(() -> callback.invoke(body));
        }
    }

    private void flushAllPending(final JSONObject payload) {
        synchronized (CACHE_LOCK) {
            sCached = payload;
        }
        drainPending(payload);
    }

    /** 将结果的副本分发给所有等待中的回调。 */
    private void drainPending(JSONObject payload) {
        if (payload == null) {
            return;
        }
        UniJSCallback cb;
        // Polls until the queue is empty. Each callback gets an independent copy, so changes made
        // on the JS side cannot alter the cache.
        while ((cb = PENDING.poll()) != null) {
            invokeOk(cb, copyJson(payload));
        }
    }

    private static JSONObject copyJson(JSONObject o) {
        if (o == null) {
            return new JSONObject();
        }
        try {
            // Deep-copies by serialising to a JSON string and parsing it back. On failure it
            // returns a stub with "copy failed" instead of the data.
            return JSON.parseObject(o.toJSONString());
        } catch (Exception e) {
            JSONObject fb = new JSONObject();
            fb.put("code", 0);
            fb.put("msg", "copy failed");
            return fb;
        }
    }

    private JSONObject buildPayload(Context ctx, boolean listenerSupport, IdSupplier ids) {
        JSONObject out = new JSONObject();
        // supportedOAID is true only when both the listener flag and ids.isSupported() are true.
        boolean sdkSupported = ids != null && ids.isSupported();
        String oaidRaw;
        if (ids != null) {
            try {
                oaidRaw = ids.getOAID();
            } catch (Throwable t) {
                oaidRaw = "";
            }
        } else {
            oaidRaw = "";
        }
        // A null or throwing getOAID becomes "", and surrounding whitespace is trimmed before use.
        oaidRaw = oaidRaw == null ? "" : oaidRaw;
        String oaid = oaidRaw.trim();

        String androidId = readAndroidId(ctx);
        String pseudo = pseudoId();
        String guid = getOrCreatePref(ctx, KEY_GUID);
        String clientId = getOrCreatePref(ctx, KEY_CLIENT);

        String primarySource;
        // Priority: OAID if non-empty, else Android ID if it is non-empty and not the single
        // excluded value, else "none".
        if (!TextUtils.isEmpty(oaid)) {
            primarySource = "OAID";
        } else if (!TextUtils.isEmpty(androidId)
                && !"9774d56d682e549c".equals(androidId)) {
            primarySource = "AndroidID";
        } else {
            primarySource = "none";
        }

        out.put("code", 0);
        out.put("supportedOAID", listenerSupport && sdkSupported);
        out.put("OAID", oaid);
        out.put("AndroidID", androidId != null ? androidId : "");
        // Always sent as an empty string; nothing fills it.
        out.put("WidevineID", "");
        out.put("PseudoID", pseudo);
        out.put("GUID", guid);
        out.put("ClientId", clientId);
        out.put("primaryDeviceIdSource", primarySource);
        out.put("sdkListenerSupport", listenerSupport);
        return out;
    }

    private static String readAndroidId(Context ctx) {
        if (ctx == null) {
            return "";
        }
        try {
            String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String pseudoId() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(Build.BRAND != null ? Build.BRAND : "").append("|");
            sb.append(Build.MODEL != null ? Build.MODEL : "").append("|");
            sb.append(Build.DEVICE != null ? Build.DEVICE : "");
            // The result is the hex of String.hashCode over "BRAND|MODEL|DEVICE". Negative hashes
            // print as their 8-digit two's complement, so a hash of -1 gives "ffffffff".
            int h = sb.toString().hashCode();
            return Integer.toHexString(h);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String getOrCreatePref(Context ctx, String key) {
        if (ctx == null) {
            return UUID.randomUUID().toString();
        }
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A stored non-empty value is reused. Otherwise a new UUID is saved with apply, an
            // asynchronous write, and returned.
            String v = sp.getString(key, null);
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
            v = UUID.randomUUID().toString();
            sp.edit().putString(key, v).apply();
            return v;
        } catch (Throwable t) {
            // A null context or any failure returns a fresh UUID each time, which is never
            // persisted.
            return UUID.randomUUID().toString();
        }
    }
}
