// Stand-in for the sign-in SDK: the names of the tracker events.
package com.ali.auth.third.login;

public class UTConstants {
    public static final String E_AUTO_LOGIN_SUCCESS = "AutoLoginSuccess";
    public static final String E_AUTO_LOGIN_FAILURE = "AutoLoginFailure";
}
