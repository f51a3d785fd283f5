/*
 * Exercises PangleAdModule in a Robolectric activity: init and splash settings, ad loading and
 * showing, retries, reward payment, privacy consent and the browse-reward sign. setUp clears the
 * module's statics, so each test starts uninitialised. Callbacks collect into got, take() flattens
 * them to "code msg" strings, and idle advances simulated main-looper time.
 */
package com.alnorio.slm.uni;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import appserver.AdRewardServer;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import io.dcloud.SDK;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PangleAdModuleTest {
    /**
     * A copy-on-write list, so callbacks can add from another thread while the test reads got.
     */
    private final List<JSONObject> got = new CopyOnWriteArrayList<>();
    private final UniJSCallback cb = data -> got.add((JSONObject) data);
    private Activity activity;
    private ViewGroup content;
    private PangleAdModule m;

    @Before
    public void setUp() throws Exception {
        // The module's statics outlive a test; the loader is private and nothing else clears it.
        PangleAdModule.sSdkReady = false;
        PangleAdModule.sIsInitStarted = false;
        // The field is private and static, so it is reached by reflection and set on null.
        Field adNative = PangleAdModule.class.getDeclaredField("mTTAdNative");
        adNative.setAccessible(true);
        adNative.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's content frame, whose child count shows which ad views are on screen.
        content = activity.findViewById(android.R.id.content);
        m = new PangleAdModule();
        m.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * Takes key and value pairs: opts("width", 300) gives {"width":300}.
     */
    private static JSONObject opts(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** The answers so far as "code msg;...", then forgets them. */
    private String take() {
        List<String> s = new ArrayList<>();
        for (JSONObject r : got) s.add(r.getIntValue("code") + " " + r.getString("msg"));
        got.clear();
        return String.join(";", s);
    }

    /**
     * idle(0) runs only the tasks already due; larger values also fire delayed ones.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void initSdkAndSplashConfig() {
        // Before init, a banner load answers -2, and initSDK answers "init in progress" while the
        // started flag is set.
        m.loadBannerAd(null, cb);
        PangleAdModule.markInitStarted();
        m.initSDK(null, cb);
        assertEquals("-2 SDK 未初始化;0 init in progress", take());

        PangleAdModule.sIsInitStarted = false;
        // Splash is off until setSplashConfig turns it on, and that call answers "0 saved".
        assertFalse(PangleAdModule.isSplashAdEnabled(activity));
        m.setSplashConfig(opts("splashAdEnabled", true), cb);
        assertTrue(PangleAdModule.isSplashAdEnabled(activity));
        m.initSDK(opts("debug", true), cb);   // with splash on, it also preloads the splash ad
        idle(0);
        // A second initSDK after a successful one answers "already initialized"; init also records
        // privacy as agreed.
        m.initSDK(null, cb);
        assertEquals("0 saved;0 init ok;0 already initialized", take());
        assertTrue(PangleAdModule.isSdkReady());
        assertTrue(PangleAdModule.isPrivacyAgreed(activity));
        assertTrue(SDK.isAgreePrivacy());
    }

    @Test
    public void splashShowsInOverlayUntilItCloses() {
        PangleAdModule.onSdkInitSuccess();
        m.loadSplashAd(null, cb);
        // The splash view is added synchronously on load and reports shown after the looper runs;
        // it is gone by 5000 ms.
        assertEquals(1, content.getChildCount());
        idle(0);
        assertEquals("0 splash shown", take());
        assertEquals(1, content.getChildCount());
        idle(5000);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void interstitialLoadAndShow() {
        PangleAdModule.onSdkInitSuccess();
        m.showInterstitialAd(cb);
        m.loadInterstitialAd(null, cb);
        idle(0);
        m.showInterstitialAd(cb);
        m.showInterstitialAd(cb);
        // A load gives two answers, loaded and cached. The cached ad shows once, so the second
        // show answers -5 again.
        assertEquals("-5 广告未加载;0 interstitial loaded;0 interstitial cached;"
                + "0 interstitial shown;-5 广告未加载", take());
    }

    @Test
    public void emptyCodeIdIsRetriedThreeTimesThenReported() {
        PangleAdModule.onSdkInitSuccess();
        m.loadInterstitialAd(opts("codeId", ""), cb);
        idle(6900);   // retries after 1 s, 2 s and 4 s: the last one at 7 s
        // Nothing by 6.9 s; the single 1001 answer comes only after the last retry.
        assertEquals("", take());
        idle(100);
        assertEquals("1001 code id is empty", take());
    }

    @Test
    public void bannerFeedAndDrawLandInActivityUntilRemoved() {
        PangleAdModule.onSdkInitSuccess();
        m.loadBannerAd(null, cb);
        m.loadFeedAd(opts("width", 300, "height", 200), cb);
        m.loadDrawAd(null, cb);
        idle(0);
        assertEquals("0 banner shown;0 feed shown;0 draw shown", take());
        // Each of the three ad views is added to the content frame; one removeAllAds call takes
        // away all of them and answers once.
        assertEquals(3, content.getChildCount());
        m.removeAllAds(cb);
        assertEquals("0 all ads removed", take());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void rewardPaysByVideoWithoutTokenAndByServerWithToken() throws Exception {
        PangleAdModule.onSdkInitSuccess();
        m.showRewardVideoAd(cb);
        m.loadRewardVideoAd(null, cb);
        idle(0);
        m.showRewardVideoAd(cb);
        idle(15000);
        // The fourth answer, the video's own reward, carries a non-empty transId.
        assertFalse(got.get(3).getString("transId").isEmpty());
        assertEquals("-5 广告未加载;0 reward video loaded;0 reward video loaded and cached;0 奖励已发放", take());

        // Port 0 takes any free port; the server is given the amount list "100,50,20".
        HttpServer server = AdRewardServer.start(0, "100,50,20");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            m.loadRewardVideoAd(opts("token", "user-1", "apiBaseUrl", url), cb);
            idle(0);
            // Drops the load answers so that only the show's reward is counted.
            got.clear();
            m.showRewardVideoAd(cb);
            // The server's reward arrives over real HTTP, so this polls for up to 200 × 25 ms of
            // real time.
            for (int i = 0; i < 200 && got.isEmpty(); i++) {
                Thread.sleep(25);
                idle(0);
            }
            idle(15000);   // the video's own reward then is not paid a second time
            assertEquals(1, got.size());
            // The first payout is 100 and the next is 50, the first two amounts in the server's
            // list.
            assertEquals(100, got.get(0).getIntValue("rewardAmount"));
            assertEquals(50, got.get(0).getIntValue("nextRewardAmount"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void privacyConsentIsKeptRevokedAndReset() {
        SDK.setAgreePrivacy(activity, true);
        PangleAdModule.markNativePopupHandled(activity);
        // Consent reads true after privacy is agreed and the popup is marked handled, and false
        // after revoke. resetDcloudPrivacy also turns it false, even with the popup marked handled
        // again.
        m.getNativeConsentResult(cb);
        m.revokePrivacyAgreed();
        m.getNativeConsentResult(cb);
        PangleAdModule.markNativePopupHandled(activity);
        m.resetDcloudPrivacy(null, cb);
        m.getNativeConsentResult(cb);
        assertTrue(got.get(0).getBooleanValue("consented"));
        assertFalse(got.get(1).getBooleanValue("consented"));
        assertEquals("dcloud privacy reset", got.get(2).getString("msg"));
        assertFalse(got.get(3).getBooleanValue("consented"));
        assertFalse(SDK.isAgreePrivacy());
    }

    @Test
    public void browseRewardSignIsHmacOfTokenWindowAndTime() throws Exception {
        // The sign is the hex HMAC-SHA256 of "token|windowId|timestamp" under the key made of the
        // fixed prefix, "|" and the key option; the test recomputes it for token "tk" and key
        // "k1".
        m.generateBrowseRewardSign(opts("token", "tk", "key", "k1"), cb);
        JSONObject r = got.get(0);
        String windowId = r.getString("windowId");
        // windowId is "w-", digits, "-" and 16 hex characters.
        assertTrue(windowId.matches("w-\\d+-[0-9a-f]{16}"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_BROWSE_REWARD_SECRET|k1".getBytes(UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(("tk|" + windowId + "|" + r.getLongValue("timestamp")).getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), r.getString("sign"));
    }
}
