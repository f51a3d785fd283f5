// Stand-in for the ad SDK: the mediation manager, which keeps the preload requests it is given.
package com.bytedance.sdk.openadsdk.mediation.manager;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;

import java.util.ArrayList;
import java.util.List;

public class MediationManager {
    private final List<IMediationPreloadRequestInfo> mPreloadRequests = new ArrayList<>();

    public void preload(Activity activity, List<IMediationPreloadRequestInfo> requests,
                        int parallelCount, int intervalSeconds) {
        mPreloadRequests.addAll(requests);
    }
}
