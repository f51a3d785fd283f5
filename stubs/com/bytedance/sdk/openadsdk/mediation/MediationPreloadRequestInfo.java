// Stand-in for the ad SDK: a preload request for one ad type and slot, kept as given.
package com.bytedance.sdk.openadsdk.mediation;

import com.bytedance.sdk.openadsdk.AdSlot;

import java.util.List;

public class MediationPreloadRequestInfo implements IMediationPreloadRequestInfo {
    private final int mAdType;
    private final AdSlot mAdSlot;
    private final List<String> mCodeIds;

    public MediationPreloadRequestInfo(int adType, AdSlot adSlot, List<String> codeIds) {
        mAdType = adType;
        mAdSlot = adSlot;
        mCodeIds = codeIds;
    }
}
