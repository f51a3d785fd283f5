// Stand-in for the sign-in SDK: the answer to a sign-in call (nick or user id, and open id).
package com.alibaba.alibcprotocol.callback;

public interface AlibcLoginCallback {
    void onSuccess(String nick, String openId);

    void onFailure(int code, String msg);
}
