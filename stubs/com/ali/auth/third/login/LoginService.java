// Stand-in for the sign-in SDK: the sign-in service. The sign-in page is not rebuilt: auth signs in
// the person named by the system property signin.nick, or answers a cancel when none is named.
package com.ali.auth.third.login;

import android.app.Activity;
import android.text.TextUtils;

import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.LoginReturnData;
import com.ali.auth.third.core.model.ResultCode;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.core.util.CommonUtils;
import com.ali.auth.third.login.session.SessionHolder;

public class LoginService {
    public Session getSession() {
        return SessionHolder.instance.getSession();
    }

    public void auth(Activity activity, LoginCallback callback) {
        String nick = System.getProperty("signin.nick");
        if (TextUtils.isEmpty(nick)) {
            CommonUtils.onFailure(callback, ResultCode.create(ResultCode.USER_CANCEL, "sign-in cancelled"));
            return;
        }
        LoginReturnData data = LoginComponent.signIn(nick);
        SessionHolder.instance.setSession(data.session);
        callback.onSuccess(data.session);
    }
}
