/*
 * Android implementation of ActionResolver. It forwards each call from the shared game code to the
 * matching AndroidLauncher method, covering interstitial and rewarded ads, the banner,
 * leaderboards and sharing, with no logic of its own.
 */
package com.prirario.core;

import android.os.Handler;

public class ActionResolverAndroid implements ActionResolver {
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this object.
     */
    Handler handler =  new Handler();
    AndroidLauncher androidLauncher;
    public ActionResolverAndroid(AndroidLauncher androidLauncher){ this.androidLauncher = androidLauncher;}
    @Override
    public void showInterstitial() {
        androidLauncher.showInterstitialAd();
    }

    /**
     * With an id and score this calls showLeaderboard; the no-argument overload below opens every
     * leaderboard through showAllLeaderBoard.
     */
    @Override
    public void showLeaderboard(String id, int score) {
        androidLauncher.showLeaderboard(id,score);
    }

    @Override
    public void shareQuestion(String fileName) {
        androidLauncher.sharingContent(fileName);
    }

    @Override
    public void watchRewardVideo() {
        androidLauncher.watchRewardVideo();
    }

    @Override
    public boolean isRewardVideoLoaded() {
        return androidLauncher.isRewardVideoLoaded();
    }

    @Override
    public void showBanner(final boolean value) {
        androidLauncher.showHideBanner(value);
    }

    @Override
    public void showLeaderboard() {
        androidLauncher.showAllLeaderBoard();
    }
}
