// Stand-in for the ad SDK: the mediation part of an ad request, kept as the builder is given it.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * In this stub the settings are only stored and nothing reads them, whereas the SDK applies them
 * to the ad request.
 */
public class MediationAdSlot {
    private boolean mSplashPreLoad;
    private boolean mMuted;
    private String mRewardName;
    private int mRewardAmount;
    private final Map<String, Object> mExtraObjects = new HashMap<>();

    public static class Builder {
        private final MediationAdSlot mSlot = new MediationAdSlot();

        public Builder setSplashPreLoad(boolean splashPreLoad) {
            mSlot.mSplashPreLoad = splashPreLoad;
            return this;
        }

        public Builder setMuted(boolean muted) {
            mSlot.mMuted = muted;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            mSlot.mRewardName = rewardName;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            mSlot.mRewardAmount = rewardAmount;
            return this;
        }

        public Builder setExtraObject(String key, Object value) {
            mSlot.mExtraObjects.put(key, value);
            return this;
        }

        public MediationAdSlot build() {
            return mSlot;
        }
    }
}
