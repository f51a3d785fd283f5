/*
 * Tests AutoLoginTask against a login service in which "bob" was signed in through the signin.nick
 * property before each test. Each run call executes the task with a nick and an optional token,
 * waits for its thread and for the main looper, and returns what the callback delivered. The
 * checks cover session restore, failure codes and tracker events, and the conditions under which
 * bob's stored auto-login token is kept or dropped.
 */
package com.ali.auth.third.login.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.context.KernelContext;
import com.ali.auth.third.core.history.AccountHistoryManager;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.core.service.UserTrackerService;
import com.ali.auth.third.login.LoginComponent;
import com.ali.auth.third.login.LoginService;
import com.ali.auth.third.login.UTConstants;
import com.ali.auth.third.login.session.SessionHolder;
import com.ali.auth.third.login.util.LoginStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTaskTest {
    private Activity activity;
    private Session bob;
    /**
     * Holds a Session on success or a "code:msg" string on failure, so tests tell the outcome by
     * its type; it is null if no callback came.
     */
    private Object got;

    private final LoginCallback recorder = new LoginCallback() {
        @Override
        public void onSuccess(Session session) {
            got = session;
        }

        @Override
        public void onFailure(int code, String msg) {
            got = code + ":" + msg;
        }
    };

    /**
     * Reads got right after auth returns, so it relies on the success callback having run
     * synchronously.
     */
    @Before
    public void signInBob() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.setProperty("signin.nick", "bob");
        MemberSDK.getService(LoginService.class).auth(activity, recorder);
        bob = (Session) got;
    }

    /**
     * Logs out so that the next test's sign-in starts from no session.
     */
    @After
    public void tearDown() {
        System.clearProperty("signin.nick");
        SessionHolder.instance.logout();
    }

    /**
     * join waits for the task's background work, and idle then runs the callback posted to the
     * main looper; params are the nick followed by an optional token.
     */
    private Object run(String... params) throws Exception {
        got = null;
        AutoLoginTask task = new AutoLoginTask(activity, recorder);
        task.execute(params);
        task.join();
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /**
     * Newest recorded tracker event; the call throws if no event has been recorded.
     */
    private UserTrackerService.Event lastEvent() {
        List<UserTrackerService.Event> events = KernelContext.getService(UserTrackerService.class).getEvents();
        return events.get(events.size() - 1);
    }

    /**
     * Returns null once bob's token has been cleared from account history.
     */
    private String token() {
        return AccountHistoryManager.getInstance().getAccount("bob").autoLoginToken;
    }

    @Test
    public void ownTokenRestoresTheSession() throws Exception {
        // Logs out first, so any session present afterwards comes from the task.
        SessionHolder.instance.logout();
        Session s = (Session) run("bob", token());
        assertEquals(bob.userid, s.userid);
        assertEquals(bob.topAccessToken, s.topAccessToken);
        assertSame(s, SessionHolder.instance.getSession());
        assertEquals(UTConstants.E_AUTO_LOGIN_SUCCESS, lastEvent().name);
    }

    @Test
    public void failedResponseAndExceptionReportFailure() throws Exception {
        // An unknown nick fails with the UNKNOWN_ACCOUNT code, a tracker code of "404", no
        // session, and login status no longer set to logging in.
        assertEquals(LoginComponent.UNKNOWN_ACCOUNT + ":unknown account", run("carol", "t"));
        assertEquals(UTConstants.E_AUTO_LOGIN_FAILURE, lastEvent().name);
        assertEquals("404", lastEvent().ext.get("code"));
        assertNull(SessionHolder.instance.getSession());
        assertFalse(LoginStatus.isLoggingIn());

        // A nick with no token fails with code 10010.
        String r = (String) run("bob");
        assertTrue(r, r.startsWith("10010:"));
        assertEquals("10010", lastEvent().ext.get("code"));
    }

    @Test
    public void storedTokenClearedOnSystemErrorOnly() throws Exception {
        String own = token();
        // A wrong token fails but leaves the stored token in place; an empty token fails and
        // clears it, after which even the old token fails.
        assertTrue(run("bob", "stale") instanceof String);
        assertEquals(own, token());
        assertTrue(run("bob", "") instanceof String);
        assertNull(token());
        assertTrue(run("bob", own) instanceof String);
    }
}
