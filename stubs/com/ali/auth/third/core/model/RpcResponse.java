// Stand-in for the sign-in SDK: the sign-in server's response.
package com.ali.auth.third.core.model;

public class RpcResponse<T> {
    public static final int SUCCESS = 0;

    public int code;
    public String message;
    public T returnValue;
}
