// Stand-in for the sign-in SDK: the sign-in front door, working on the one shared session.
package com.alibaba.alibclogin;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.ali.auth.third.login.session.SessionHolder;
import com.alibaba.alibcprotocol.callback.AlibcLoginCallback;

public class AlibcLogin {
    private static final AlibcLogin INSTANCE = new AlibcLogin();

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    /** Answers with the signed-in person's nick and open id, both null when nobody is signed in. */
    public void init(AlibcLoginCallback callback) {
        Session session = SessionHolder.instance.getSession();
        callback.onSuccess(session != null ? session.nick : null, session != null ? session.openId : null);
    }

    public boolean isLogin() {
        return SessionHolder.instance.getSession() != null;
    }

    public void showLogin(final AlibcLoginCallback callback) {
        MemberSDK.getService(LoginService.class).auth(null, new LoginCallback() {
            @Override
            public void onSuccess(Session session) {
                callback.onSuccess(session.nick, session.openId);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /** Clears the session and answers with the user id and open id of the person signed out. */
    public void logout(AlibcLoginCallback callback) {
        Session session = SessionHolder.instance.getSession();
        SessionHolder.instance.logout();
        callback.onSuccess(session != null ? session.userid : null, session != null ? session.openId : null);
    }
}
