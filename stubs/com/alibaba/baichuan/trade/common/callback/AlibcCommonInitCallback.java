// Stand-in for the sign-in SDK: the answer to the trade-common init.
package com.alibaba.baichuan.trade.common.callback;

public interface AlibcCommonInitCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
