// Stand-in for the sign-in SDK: a failure code and its message.
package com.ali.auth.third.core.model;

public class ResultCode {
    /** The person closed the sign-in page (nobody named to sign in). */
    public static final int USER_CANCEL = 10003;
    /** The server gave no response. */
    public static final int NO_RESPONSE = 10004;

    public final int code;
    public final String message;

    private ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ResultCode create(int code, String message) {
        return new ResultCode(code, message);
    }
}
