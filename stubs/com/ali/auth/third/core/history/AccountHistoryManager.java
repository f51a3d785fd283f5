// Stand-in for the sign-in SDK: the accounts signed in on this device, each with its auto-login token (kept in memory).
package com.ali.auth.third.core.history;

import com.ali.auth.third.core.model.LoginReturnData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountHistoryManager {
    private static final AccountHistoryManager INSTANCE = new AccountHistoryManager();

    private final Map<String, LoginReturnData> accounts = new ConcurrentHashMap<String, LoginReturnData>();

    public static AccountHistoryManager getInstance() {
        return INSTANCE;
    }

    /** Records an account (its nick) as signed in, with the login data and token the server gave it. */
    public void putAccount(LoginReturnData data) {
        accounts.put(data.session.nick, data);
    }

    public LoginReturnData getAccount(String account) {
        return accounts.get(account);
    }

    public void clearAutologinTokenFromFile(String account) {
        LoginReturnData data = accounts.get(account);
        if (data != null) {
            data.autoLoginToken = null;
        }
    }
}
