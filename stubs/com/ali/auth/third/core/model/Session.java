// Stand-in for the sign-in SDK: the signed-in person's session.
package com.ali.auth.third.core.model;

public class Session {
    public String userid;
    public String nick;
    public String avatarUrl;
    public String openId;
    public String topAccessToken;
    public String topAuthCode;
    /** Seconds since the epoch. */
    public long topExpireTime;
}
