// Stand-in for the sign-in SDK: the sign-in server, issuing login data and answering auto-login requests.
package com.ali.auth.third.login;

import android.text.TextUtils;

import com.ali.auth.third.core.history.AccountHistoryManager;
import com.ali.auth.third.core.model.LoginReturnData;
import com.ali.auth.third.core.model.RpcResponse;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.core.rpc.protocol.RpcException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LoginComponent {
    /** Failed response: the account never signed in here. */
    public static final int UNKNOWN_ACCOUNT = 404;

    /**
     * Issues login data for the person with this nick: ids derived from the nick, fresh tokens, and
     * records it with its auto-login token in the account history.
     */
    public static LoginReturnData signIn(String nick) {
        Session session = new Session();
        session.nick = nick;
        session.userid = String.valueOf(nameId("user:" + nick).getMostSignificantBits() & Long.MAX_VALUE);
        session.openId = nameId("open:" + nick).toString().replace("-", "");
        session.avatarUrl = "http://localhost/avatar/" + session.userid + ".png";
        session.topAccessToken = newToken();
        session.topAuthCode = newToken();
        session.topExpireTime = System.currentTimeMillis() / 1000 + 24 * 3600;
        LoginReturnData data = new LoginReturnData();
        data.session = session;
        data.autoLoginToken = newToken();
        AccountHistoryManager.getInstance().putAccount(data);
        return data;
    }

    // Empty token -> system-error RpcException; unknown account -> failed response; token not the stored one (cleared or replaced) -> non-system RpcException; own token -> success.
    public static RpcResponse<LoginReturnData> loginByRefreshToken(String account, String token) {
        if (TextUtils.isEmpty(token)) {
            throw new RpcException(RpcException.SYSTEM_ERROR, "no token");
        }
        RpcResponse<LoginReturnData> response = new RpcResponse<LoginReturnData>();
        LoginReturnData data = AccountHistoryManager.getInstance().getAccount(account);
        if (data == null) {
            response.code = UNKNOWN_ACCOUNT;
            response.message = "unknown account";
            return response;
        }
        if (!token.equals(data.autoLoginToken)) {
            throw new RpcException(RpcException.TOKEN_INVALID, "token invalid");
        }
        response.code = RpcResponse.SUCCESS;
        response.message = "success";
        response.returnValue = data;
        return response;
    }

    private static UUID nameId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
