package com.prirario.stubs;

import android.util.Log;

/**
 * Stand-in for the ad network: it shows no ads, it keeps what it was asked to show and logs it.
 * The rewarded video is always loaded and showing it reports the reward, unless a test has called
 * missNextReward, which makes the next showing close without it.
 */
public class AdNetwork {
    private static final String TAG = "AdNetwork";

    public int interstitialsShown;
    public boolean bannerShown;
    private boolean missNextReward;

    public void showInterstitial() {
        interstitialsShown++;
        Log.i(TAG, "interstitial shown");
    }

    public void showBanner(boolean show) {
        bannerShown = show;
        Log.i(TAG, show ? "banner shown" : "banner hidden");
    }

    public boolean isRewardVideoLoaded() {
        return true;
    }

    public void showRewardVideo(Runnable onReward, Runnable onClosedWithoutReward) {
        Log.i(TAG, "reward video shown");
        if (missNextReward) {
            missNextReward = false;
            onClosedWithoutReward.run();
        } else {
            onReward.run();
        }
    }

    public void missNextReward() {
        missNextReward = true;
    }
}
