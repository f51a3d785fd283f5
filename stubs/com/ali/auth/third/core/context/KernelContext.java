// Stand-in for the sign-in SDK: the one registry of its services.
package com.ali.auth.third.core.context;

import com.ali.auth.third.core.service.UserTrackerService;
import com.ali.auth.third.login.LoginService;

import java.util.HashMap;
import java.util.Map;

public class KernelContext {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<Class<?>, Object>();

    static {
        SERVICES.put(LoginService.class, new LoginService());
        SERVICES.put(UserTrackerService.class, new UserTrackerService());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
