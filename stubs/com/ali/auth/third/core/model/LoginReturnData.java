// Stand-in for the sign-in SDK: what the sign-in server gives for an account.
package com.ali.auth.third.core.model;

public class LoginReturnData {
    public Session session;
    public String autoLoginToken;
}
