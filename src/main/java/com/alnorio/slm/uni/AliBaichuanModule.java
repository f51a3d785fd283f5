/*
 * Exposes Alibaba Baichuan login to uni-app JavaScript. initSDK runs two steps in order:
 * TradeCommon init, then AlibcLogin init. The static ready flag is set only when the second step
 * succeeds. login refuses to run until that flag is set, then shows the SDK login UI and reports
 * the MemberSDK session, falling back to LoginService.auth when no session is available. Every
 * result reaches JS through ok, fail or returnSession, which all end in invoke with a JSON object
 * whose "code" is 0 on success and otherwise the SDK's or a local error code. Most results arrive
 * later, from SDK callbacks, rather than before the JS method returns.
 */
package com.alnorio.slm.uni;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.alibaba.alibclogin.AlibcLogin;
import com.alibaba.alibcprotocol.callback.AlibcLoginCallback;
import com.alibaba.baichuan.trade.common.AlibcTradeCommon;
import com.alibaba.baichuan.trade.common.callback.AlibcCommonInitCallback;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class AliBaichuanModule extends UniModule {

    private static final String TAG = "AliBaichuanModule";
    /**
     * Checked by package name with getPackageInfo, not by launching anything.
     */
    private static final String TAOBAO_PKG = "com.taobao.taobao";

    /** 百川 SDK（TradeCommon + AlibcLogin）是否已初始化完成 */
    private static volatile boolean sSdkReady;

    /**
     * 检测手淘安装状态和 tbopen 协议支持情况。
     * 百川 SDK showLogin 时：有手淘 → SSO 登录，无手淘 → H5 WebView 登录。
     */
    private void logTaobaoStatus(Context context) {
        // The result is only logged, never returned. Throwable is caught so this diagnostic can
        // never abort init or login.
        try {
            PackageManager pm = context.getPackageManager();

            boolean installed = false;
            // NameNotFoundException means the package is absent and leaves installed false.
            try {
                pm.getPackageInfo(TAOBAO_PKG, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            Intent tbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tbopen://m.taobao.com"));
            // Counts the activities that can open the tbopen scheme; a null list is counted as 0.
            List<ResolveInfo> handlers = pm.queryIntentActivities(tbIntent, 0);
            int handlerCount = handlers != null ? handlers.size() : 0;

            Log.i(TAG, "=== 淘宝检测 === installed=" + installed
                    + ", tbopen handlers=" + handlerCount);

            if (!installed) {
                Log.w(TAG, "*** 手淘未安装！SSO 将不可用，SDK 会回退到 H5 WebView 登录 ***");
            }
        } catch (Throwable e) {
            Log.w(TAG, "logTaobaoStatus error", e);
        }
    }

    /**
     * 从 uni 实例的 Context 解析 Activity（用于 showLogin）。
     */
    private Activity resolveActivity() {
        if (mUniSDKInstance == null) {
            return null;
        }
        Context ctx = mUniSDKInstance.getContext();
        // Unwraps ContextWrapper layers for at most 16 passes (guard 0 to 15). A wrapper whose
        // base is itself, or a context that is not a wrapper, ends the search with null. For
        // example, a wrapper around a wrapper around an Activity returns that Activity on the
        // third pass.
        int guard = 0;
        while (ctx != null && guard++ < 16) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            if (ctx instanceof ContextWrapper) {
                Context base = ((ContextWrapper) ctx).getBaseContext();
                if (base == ctx) {
                    break;
                }
                ctx = base;
            } else {
                break;
            }
        }
        return null;
    }

    private Application resolveApplication() {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            return null;
        }
        // The application context is returned only when it really is an Application; otherwise
        // initSDK fails with -1.
        Context app = ctx.getApplicationContext();
        return app instanceof Application ? (Application) app : null;
    }

    // ──────────────────────────────────────────────
    //  JS 方法
    // ──────────────────────────────────────────────

    /**
     * 百川 SDK 初始化。
     */
    @UniJSMethod(uiThread = true)
    public void initSDK(UniJSCallback callback) {
        Log.i(TAG, "initSDK called, sSdkReady=" + sSdkReady);
        try {
            Application app = resolveApplication();
            if (app == null) {
                fail(callback, -1, "无法获取 Application");
                return;
            }
            // Runs on every call, even when the SDK is already ready, so each initSDK logs the
            // current Taobao state.
            logTaobaoStatus(app);

            // A repeat call after a successful init answers immediately without touching the SDK.
            if (sSdkReady) {
                ok(callback);
                return;
            }

            // step1: TradeCommon
            stepInitTradeCommon(app, callback);
        } catch (Throwable e) {
            Log.e(TAG, "initSDK exception", e);
            // Only exceptions thrown before the SDK callbacks take over end up here as -99.
            fail(callback, -99, errorMessage(e));
        }
    }

    private void stepInitTradeCommon(Application app, UniJSCallback cb) {
        // Relies on the SDK's static initialized flag. A retry after a step-2 failure therefore
        // skips straight to step 2.
        if (AlibcTradeCommon.initialized) {
            Log.i(TAG, "step1: TradeCommon already initialized, skip");
            stepInitAlibcLogin(app, cb);
            return;
        }
        Log.i(TAG, "step1: AlibcTradeCommon.init ...");
        AlibcTradeCommon.init(app, new AlibcCommonInitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "step1: TradeCommon init OK");
                stepInitAlibcLogin(app, cb);
            }
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "step1: TradeCommon init FAIL code=" + code + " msg=" + msg);
                // The SDK's own failure code is passed through to JS unchanged.
                fail(cb, code, "TradeCommon init: " + msg);
            }
        });
    }

    /**
     * step2：初始化百川登录能力并内部完成 MemberSDK 初始化。
     */
    private void stepInitAlibcLogin(Application app, UniJSCallback cb) {
        Log.i(TAG, "step2: AlibcLogin.init (includes MemberSDK) ...");
        try {
            AlibcLogin.getInstance().init(new AlibcLoginCallback() {
                @Override
                public void onSuccess(String nick, String openId) {
                    Log.i(TAG, "step2: AlibcLogin init OK nick=" + nick + " openId=" + openId);
                    // The flag is set before ok, so a login call made from the JS success handler
                    // already sees the SDK as ready.
                    sSdkReady = true;
                    ok(cb);
                }
                @Override
                public void onFailure(int code, String msg) {
                    Log.e(TAG, "step2: AlibcLogin init FAIL code=" + code + " msg=" + msg);
                    fail(cb, code, "AlibcLogin init: " + msg);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "step2: AlibcLogin.init exception", e);
            // Covers only exceptions thrown synchronously by init; asynchronous failures arrive
            // through onFailure.
            fail(cb, -98, "AlibcLogin.init 异常: " + errorMessage(e));
        }
    }

    /**
     * 检查当前是否已登录（同步）。
     */
    @UniJSMethod(uiThread = false)
    public void isLogin(UniJSCallback callback) {
        // Any exception counts as not logged in, and the reply code is always 0. It runs off the
        // UI thread.
        boolean logged = false;
        try {
            logged = AlibcLogin.getInstance().isLogin();
        } catch (Throwable ignored) {
        }
        JSONObject ret = new JSONObject();
        ret.put("code", 0);
        ret.put("isLogin", logged);
        invoke(callback, ret);
    }

    /**
     * 发起百川授权登录。
     * 需先调用 initSDK；随后通过 showLogin 登录，失败时透传百川错误码与信息。
     */
    @UniJSMethod(uiThread = true)
    public void login(UniJSCallback callback) {
        Log.i(TAG, "login called, sSdkReady=" + sSdkReady);
        try {
            // 关键不变式：Module 方法入口保证百川已初始化，否则百川流程无法继续。
            if (!sSdkReady) {
                // -3 is this module's own code for calling login before initSDK has succeeded.
                fail(callback, -3, "百川未初始化，请先调用 initSDK");
                return;
            }
            Activity act = resolveActivity();
            // The login state is only logged; showLogin is called even when the user is already
            // logged in.
            boolean isLoginState = AlibcLogin.getInstance().isLogin();
            Log.i(TAG, "login: activity=" + (act != null ? act.getClass().getName() : "null")
                    + ", isLogin=" + isLoginState);
            // act may be null here. showLogin still runs, but the auth fallback will then return
            // only partial data.
            doShowLogin(act, callback);
        } catch (Throwable e) {
            Log.e(TAG, "login exception", e);
            fail(callback, -99, errorMessage(e));
        }
    }

    /**
     * 显示百川登录页（手淘 SSO / H5 WebView）。
     */
    private void doShowLogin(Activity activity, UniJSCallback cb) {
        Log.i(TAG, "doShowLogin: AlibcLogin.showLogin ...");
        if (activity != null) logTaobaoStatus(activity);
        AlibcLogin.getInstance().showLogin(new AlibcLoginCallback() {
            @Override
            public void onSuccess(String nick, String openId) {
                Log.i(TAG, "doShowLogin: OK nick=" + nick + " openId=" + openId);
                // After showLogin succeeds, the full session is read from MemberSDK's LoginService
                // rather than taken from the callback's nick and openId.
                Session session = getSessionFromService();
                if (session != null) {
                    Log.i(TAG, "doShowLogin: session userId=" + session.userid
                            + " topAccessToken=" + (session.topAccessToken != null ? session.topAccessToken.substring(0, Math.min(6, session.topAccessToken.length())) + "..." : "null")
                            + " topAuthCode=" + (session.topAuthCode != null ? "yes" : "null"));
                    returnSession(cb, session);
                } else {
                    Log.w(TAG, "doShowLogin: session null after showLogin, try auth(activity) fallback");
                    doAuthFallback(activity, nick, openId, cb);
                }
            }
            @Override
            public void onFailure(int code, String msg) {
                Log.w(TAG, "doShowLogin: FAIL code=" + code + " msg=" + msg);
                // A null SDK message is replaced so JS always gets a non-null msg.
                fail(cb, code, msg == null ? "授权失败" : msg);
            }
        });
    }

    /**
     * showLogin 成功但 session 为空时，用 LoginService.auth(activity) 再授权一次。
     * 失败则返回 showLogin 阶段已有的 nick/openId。
     */
    private void doAuthFallback(Activity activity, String nickFromCb, String openIdFromCb, UniJSCallback cb) {
        LoginService ls = getLoginService();
        // When there is no service or no usable Activity, the reply is still code 0 with the nick
        // and openId from showLogin, null values becoming "".
        if (ls == null || activity == null || activity.isFinishing()) {
            Log.w(TAG, "doAuthFallback: no LoginService or Activity, return partial");
            JSONObject ret = new JSONObject();
            ret.put("code", 0);
            ret.put("msg", "授权登录成功");
            ret.put("nick", nickFromCb == null ? "" : nickFromCb);
            ret.put("openId", openIdFromCb == null ? "" : openIdFromCb);
            invoke(cb, ret);
            return;
        }
        Log.i(TAG, "doAuthFallback: LoginService.auth(activity) ...");
        // A failed auth still reports code 0 with the partial showLogin data, so JS treats it as a
        // login that succeeded without token fields.
        ls.auth(activity, new LoginCallback() {
            @Override
            public void onSuccess(Session session) {
                Log.i(TAG, "doAuthFallback: auth OK userId=" + (session != null ? session.userid : "null"));
                // If session is null, returnSession sends only code and msg.
                returnSession(cb, session);
            }
            @Override
            public void onFailure(int code, String msg) {
                Log.w(TAG, "doAuthFallback: auth FAIL code=" + code + ", return partial from showLogin");
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("msg", "授权登录成功");
                ret.put("nick", nickFromCb == null ? "" : nickFromCb);
                ret.put("openId", openIdFromCb == null ? "" : openIdFromCb);
                invoke(cb, ret);
            }
        });
    }

    private static LoginService getLoginService() {
        try {
            // Any failure becomes null, which callers treat as no service.
            return MemberSDK.getService(LoginService.class);
        } catch (Throwable e) {
            Log.w(TAG, "getLoginService error", e);
            return null;
        }
    }

    private static Session getSessionFromService() {
        try {
            LoginService ls = getLoginService();
            return ls != null ? ls.getSession() : null;
        } catch (Throwable e) {
            Log.w(TAG, "getSessionFromService error", e);
            return null;
        }
    }

    private static String errorMessage(Throwable e) {
        // Exceptions without a message map to a fixed text, so msg is never null.
        if (e != null && e.getMessage() != null) {
            return e.getMessage();
        }
        return "unknown error";
    }

    /**
     * 登出。
     */
    @UniJSMethod(uiThread = true)
    public void logout(UniJSCallback callback) {
        try {
            // Does not reset sSdkReady, so login can follow logout without another initSDK.
            AlibcLogin.getInstance().logout(new AlibcLoginCallback() {
                @Override
                public void onSuccess(String userId, String openId) {
                    ok(callback);
                }
                @Override
                public void onFailure(int code, String msg) {
                    fail(callback, code, msg);
                }
            });
        } catch (Throwable e) {
            fail(callback, -99, errorMessage(e));
        }
    }

    // ──────────────────────────────────────────────
    //  工具方法
    // ──────────────────────────────────────────────

    private static void ok(UniJSCallback cb) {
        JSONObject obj = new JSONObject();
        obj.put("code", 0);
        obj.put("msg", "success");
        invoke(cb, obj);
    }

    private static void fail(UniJSCallback cb, int code, String msg) {
        Log.e(TAG, "fail → code=" + code + " msg=" + msg);
        JSONObject obj = new JSONObject();
        obj.put("code", code);
        // A null message is sent as "" so JS always finds a string.
        obj.put("msg", msg != null ? msg : "");
        invoke(cb, obj);
    }

    private static void returnSession(UniJSCallback cb, Session session) {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("msg", "授权登录成功");
        // A null session yields a success reply carrying only code and msg.
        if (session != null) {
            result.put("userId", session.userid);
            result.put("nick", session.nick);
            result.put("avatarUrl", session.avatarUrl);
            
            result.put("openId", session.openId);
            result.put("topAccessToken", session.topAccessToken);
            result.put("topAuthCode", session.topAuthCode);
            result.put("topExpireTime", session.topExpireTime);
        }
        invoke(cb, result);
    }

    private static void invoke(UniJSCallback cb, JSONObject obj) {
        // A null callback turns every reply into a no-op.
        if (cb != null) {
            cb.invoke(obj);
        }
    }
}
