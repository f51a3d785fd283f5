// Stand-in for the sign-in SDK: the trade-common base, which only keeps whether it was set up.
package com.alibaba.baichuan.trade.common;

import android.app.Application;

import com.alibaba.baichuan.trade.common.callback.AlibcCommonInitCallback;

public class AlibcTradeCommon {
    public static volatile boolean initialized;

    public static void init(Application application, AlibcCommonInitCallback callback) {
        initialized = true;
        callback.onSuccess();
    }
}
