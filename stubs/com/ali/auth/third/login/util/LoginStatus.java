// Stand-in for the sign-in SDK: the flag that marks a sign-in under way.
package com.ali.auth.third.login.util;

public class LoginStatus {
    private static volatile boolean loggingIn;

    public static void setLoginFlag() {
        loggingIn = true;
    }

    public static void resetLoginFlag() {
        loggingIn = false;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }
}
