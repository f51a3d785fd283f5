// Stand-in for the ad SDK: the request for one ad, kept as the builder is given it.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    String mCodeId;
    TTAdLoadType mLoadType;
    float mExpressWidth;   // dp
    float mExpressHeight;  // dp
    int mImageWidth;       // px
    int mImageHeight;      // px
    MediationAdSlot mMediationAdSlot;
    int mAdCount = 1;
    String mUserId;

    public static class Builder {
        private final AdSlot mSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            mSlot.mCodeId = codeId;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            mSlot.mLoadType = type;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            mSlot.mExpressWidth = widthDp;
            mSlot.mExpressHeight = heightDp;
            return this;
        }

        public Builder setImageAcceptedSize(int widthPx, int heightPx) {
            mSlot.mImageWidth = widthPx;
            mSlot.mImageHeight = heightPx;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            mSlot.mMediationAdSlot = mediationAdSlot;
            return this;
        }

        public Builder setAdCount(int count) {
            mSlot.mAdCount = count;
            return this;
        }

        public Builder setUserID(String userId) {
            mSlot.mUserId = userId;
            return this;
        }

        public AdSlot build() {
            return mSlot;
        }
    }
}
