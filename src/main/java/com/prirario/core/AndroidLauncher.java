/*
 * Android activity that builds MainGame around an ActionResolverAndroid for itself, passes it the
 * language list from resources and hands it to libGDX. Its public methods carry the game's
 * requests for ads, leaderboards and sharing to the adNetwork and gamesService fields. Reward
 * outcomes are posted back to the libGDX thread instead of running where the ad network calls
 * back.
 */
package com.prirario.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.prirario.stubs.AdNetwork;
import com.prirario.stubs.GamesService;

import java.io.File;

/**
 * The game's start: builds MainGame with the Android action resolver and serves its calls for ads,
 * leaderboards and sharing.
 */
public class AndroidLauncher extends AndroidApplication {
    /**
     * Set in onCreate and read again when a reward video's outcome arrives.
     */
    MainGame mainGame;
    final AdNetwork adNetwork = new AdNetwork();
    final GamesService gamesService = new GamesService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game gets the language list before initialize starts libGDX with it.
        mainGame = new MainGame(new ActionResolverAndroid(this));
        mainGame.setLangList(getResources().getStringArray(R.array.lang_list));
        initialize(mainGame, new AndroidApplicationConfiguration());
    }

    public void showInterstitialAd() {
        adNetwork.showInterstitial();
    }

    public void showHideBanner(boolean show) {
        adNetwork.showBanner(show);
    }

    public boolean isRewardVideoLoaded() {
        return adNetwork.isRewardVideoLoaded();
    }

    /**
     * The outcome reaches the game on its own thread.
     */
    public void watchRewardVideo() {
        // Each callback passes the game's method to postRunnable, so rewardPlayer or rewardFailed
        // runs before a later frame on the render thread; ServicesTest draws one frame after Watch
        // for this.
        adNetwork.showRewardVideo(() -> Gdx.app.postRunnable(mainGame::rewardPlayer),
                () -> Gdx.app.postRunnable(mainGame::rewardFailed));
    }

    public void showLeaderboard(String id, int score) {
        // The score goes in first, then the board for the same id opens.
        gamesService.submitScore(id, score);
        gamesService.showLeaderboard(id);
    }

    public void showAllLeaderBoard() {
        gamesService.showAllLeaderboards();
    }

    public void sharingContent(String fileName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Uri.fromFile gives a file URI for the path exactly as passed, which ServicesTest
        // compares against.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
        startActivity(Intent.createChooser(intent, null));
    }
}
