// Stand-in for the sign-in SDK: an error from a call to the sign-in server.
package com.ali.auth.third.core.rpc.protocol;

public class RpcException extends RuntimeException {
    /** The server could not handle the call at all. */
    public static final int SYSTEM_ERROR = 500;
    /** The token given is not (or no longer) the account's. */
    public static final int TOKEN_INVALID = 401;

    private final int code;

    public RpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static boolean isSystemError(int code) {
        return code == SYSTEM_ERROR;
    }
}
