/*
 * Robolectric tests of the ad, leaderboard and sharing services as the launcher's adNetwork and
 * gamesService fields see them. timeUp sets the timer to 1 second and waits for the box, then
 * returns its texts. watch taps that box's menuButton, which is Watch, and draws one frame so the
 * posted reward callback runs.
 */
package com.prirario.core

import Screen.MenuScreen
import Util.Constans
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val driver = HostDriver().toMenu()

    private fun timeUp(): List<String> {
        driver.screen.set("gameTimeCount", 1)
        driver.until { driver.boxes().isNotEmpty() }
        return texts(driver.boxes().single())
    }

    /** Taps Watch in the save-me box; the video's outcome reaches the game on the next frame. */
    private fun watch() {
        driver.tapActor(driver.boxes().single().menuButton)
        driver.frame()
    }

    @Test
    fun aWatchedVideoGivesNinetySecondsOnce() {
        driver.startGame("classicButton")
        // The first time up offers a video.
        assertEquals(listOf("Time up!", "Watch a video to save your life", "Watch", "Cancel"), timeUp())
        watch()
        assertTrue(driver.boxes().isEmpty())
        // The video adds 90 seconds, and up to one second may pass before the check.
        assertTrue(driver.screen.get<Int>("gameTimeCount") in 89..90)
        assertEquals("play", driver.screen.get<Any>("currentSate").toString())
        // After one reward, the next time-up box offers Restart instead of Watch.
        assertEquals("Time up!", timeUp().first())
        assertEquals("Restart", texts(driver.boxes().single())[3])
    }

    /** In a game of that mode: time up, a video closed without the reward ends it, Restart, time up again. */
    private fun missTheVideoThenRunOutAgain(mode: String) {
        driver.startGame(mode)
        // The next video closes without a reward, so the game shows "Reward missed!".
        driver.launcher.adNetwork.missNextReward()
        timeUp()
        watch()
        assertEquals("Reward missed!", texts(driver.boxes().single()).first())
        driver.tapActor(driver.boxes().single().restartButton)
        driver.waitForPlay()
        timeUp()
    }

    @Test
    fun aMissedVideoOrCancelEndsTheGame() {
        missTheVideoThenRunOutAgain("classicButton")
        // In this box restartButton is Cancel, which ends the game.
        driver.tapActor(driver.boxes().single().restartButton)
        assertEquals("GAME OVER", texts(driver.boxes().single()).first())
    }

    @Test
    fun aWatchedVideoOutOfMovesGivesOneShuffleUsedAtOnce() {
        driver.startGame("classicButton")
        val screen = driver.screen
        deadBoard(screen, intArrayOf(1, 1, 16, 1))
        // With no shuffles left, a board with no move shows the out-of-move box. The reward is one
        // shuffle, used at once, so the count returns to 0 and a move exists.
        screen.set("numOfShuffle", 0)
        driver.tapPiece(1, 1)
        driver.tapPiece(16, 1)
        driver.until { driver.boxes().isNotEmpty() }
        assertEquals("Out of move!", texts(driver.boxes().single()).first())
        watch()
        assertEquals(0, screen.get<Int>("numOfShuffle"))
        assertEquals("play", screen.get<Any>("currentSate").toString())
        assertTrue(hasMoves(screen))
    }

    @Test
    fun campaignGetsTheVideoOutcomeOnItsOwnScreen() {
        // After Restart the video is offered again, and this time it pays out on the campaign
        // screen.
        missTheVideoThenRunOutAgain("campaignButton")
        watch()
        assertTrue(driver.screen.get<Int>("gameTimeCount") in 89..90)
        assertTrue(driver.boxes().isEmpty())
    }

    @Test
    fun theBannerShowsInTheMenuAndHidesInAGame() {
        val ads = driver.launcher.adNetwork
        assertTrue(ads.bannerShown)
        driver.startGame("timeTrialButton")
        assertFalse(ads.bannerShown)
        driver.game.backMenu()
        assertTrue(ads.bannerShown)
    }

    private fun postFromGameOver(mode: String, score: Int) {
        driver.startGame(mode)
        // isRewarded skips the video, so the time-up box's menuButton posts this score and returns
        // to the menu.
        driver.screen.set("gameScore", score)
        driver.screen.set("isRewarded", true)
        timeUp()
        driver.tapActor(driver.boxes().single().menuButton)
        driver.until { driver.screen is MenuScreen }
    }

    @Test
    fun eachGameOverBoxPostsToItsModesBoardWhichKeepsTheBest() {
        val best = driver.launcher.gamesService.bestScores
        postFromGameOver("classicButton", 100)
        postFromGameOver("timeTrialButton", 30)
        postFromGameOver("campaignButton", 70)
        postFromGameOver("classicButton", 50)
        // The later classic score of 50 does not replace the earlier 100.
        assertEquals(mapOf(Constans.GAME_SCORE_CLASSIC to 100, Constans.GAME_SCORE_TIME to 30, Constans.GAME_SCORE_CAMPAIGN to 70), best)
    }

    @Test
    fun shareOpensAChooserForTheFile() {
        // The game's actionResolver is read by reflection so that the share goes through the
        // launcher's sharingContent.
        driver.game.get<ActionResolver>("actionResolver").shareQuestion("/sdcard/question.png")
        val chooser = shadowOf(driver.launcher).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(Uri.fromFile(File("/sdcard/question.png")), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
