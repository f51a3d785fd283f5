// Stand-in for the ad SDK: a rewarded video ad. Showing it answers onAdShow at once, then, after its
// play time on the main thread's clock, onVideoComplete, onRewardArrived and onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * In this stub the activity is ignored, and every show ends after a fixed 15 seconds with a valid
 * reward. onRewardVerify, onSkippedVideo and onVideoError never fire, unlike real playback.
 */
public class TTRewardVideoAd {
    static final long PLAY_TIME_MS = 15000;
    private static final int REWARD_TYPE = 0;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extras);

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }

    private RewardAdInteractionListener mListener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        final RewardAdInteractionListener listener = mListener;
        listener.onAdShow();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.onVideoComplete();
            Bundle extras = new Bundle();
            extras.putString("transId", UUID.randomUUID().toString());
            listener.onRewardArrived(true, REWARD_TYPE, extras);
            listener.onAdClose();
        }, PLAY_TIME_MS);
    }
}
