/*
 * Drives AliBaichuanModule through its JS callbacks in a Robolectric activity. The signin.nick
 * property names the person the sign-in signs in, and an unset property makes login report a user
 * cancel.
 */
package com.alnorio.slm.uni;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ali.auth.third.core.model.ResultCode;
import com.ali.auth.third.login.session.SessionHolder;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AliBaichuanModuleTest {
    private final AliBaichuanModule module = new AliBaichuanModule();
    private JSONObject got;

    /**
     * Returns null if the method answers only later, since got is read right after the call.
     */
    private JSONObject call(Consumer<UniJSCallback> method) {
        got = null;
        method.accept(data -> got = (JSONObject) data);
        return got;
    }

    @After
    public void tearDown() {
        System.clearProperty("signin.nick");
    }

    // sSdkReady is static: everything that needs it unset runs here, in order.
    @Test
    public void loginNeedsInitThenSignsInTheNamedPerson() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        SessionHolder.instance.logout();
        System.setProperty("signin.nick", "alice");

        // Login before initSDK answers -3 and leaves the user logged out.
        assertEquals(-3, call(module::login).getIntValue("code"));
        assertFalse(call(module::isLogin).getBooleanValue("isLogin"));
        assertEquals(0, call(module::initSDK).getIntValue("code"));

        System.clearProperty("signin.nick");
        // With no nick set, login answers the user-cancel code and no session starts.
        assertEquals(ResultCode.USER_CANCEL, call(module::login).getIntValue("code"));
        assertFalse(call(module::isLogin).getBooleanValue("isLogin"));

        System.setProperty("signin.nick", "alice");
        // A successful login returns the nick, non-empty ids and tokens, and an expire time in
        // seconds that lies after now.
        JSONObject r = call(module::login);
        assertEquals(0, r.getIntValue("code"));
        assertEquals("alice", r.getString("nick"));
        for (String k : new String[] {"userId", "avatarUrl", "openId", "topAccessToken", "topAuthCode"}) {
            assertFalse(k, r.getString(k).isEmpty());
        }
        assertTrue(r.getLongValue("topExpireTime") > System.currentTimeMillis() / 1000);
        assertTrue(call(module::isLogin).getBooleanValue("isLogin"));

        // After logout, isLogin reports false again.
        assertEquals(0, call(module::logout).getIntValue("code"));
        assertFalse(call(module::isLogin).getBooleanValue("isLogin"));
    }
}
