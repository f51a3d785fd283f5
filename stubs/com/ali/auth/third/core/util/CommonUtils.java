// Stand-in for the sign-in SDK: hands a failure to a callback, if there is one.
package com.ali.auth.third.core.util;

import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.ResultCode;

public class CommonUtils {
    public static void onFailure(LoginCallback callback, ResultCode resultCode) {
        if (callback != null) {
            callback.onFailure(resultCode.code, resultCode.message);
        }
    }
}
