// Stand-in for the sign-in SDK: its entry point, handing out the services.
package com.ali.auth.third.core;

import com.ali.auth.third.core.context.KernelContext;

public class MemberSDK {
    public static <T> T getService(Class<T> type) {
        return KernelContext.getService(type);
    }
}
