/*
 * Robolectric tests of campaign mode, which each test enters from the menu with face button 2.
 * winSubLevel clears a sub-level by reducing the board to one pair and matching it. It reads the
 * score while the win box is showing, then taps that box's menuButton to go on. saved reads the
 * level, sub-level and score that the game stores in preferences, with 0 when one is missing.
 */
package com.prirario.core

import GameObjects.Piece
import Screen.GameScreenCampaign
import Screen.MenuScreen
import Util.Constans
import com.badlogic.gdx.graphics.g2d.Animation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own launcher and
     * campaign.
     */
    private val driver = HostDriver().toMenu().apply { startGame("campaignButton", 2) }
    private val screen = driver.screen

    private fun saved() = listOf(Constans.CAMPAIGN_LEVEL_ID, Constans.CAMPAIGN_SUBLEVEL_ID, Constans.CAMPAIGN_SCORE).map { prefs().getInt(it, 0) }

    /**
     * Returns the score including the clear bonus, as it stood before moving on.
     */
    private fun winSubLevel(): Int {
        lastPair(screen)
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        driver.until { driver.boxes().isNotEmpty() }
        val score = screen.get<Int>("gameScore")
        driver.tapActor(driver.boxes().single().menuButton)
        return score
    }

    @Test
    fun subLevelOneScattersFortyPiecesAndAMatchRemovesItsPair() {
        assertTrue(screen is GameScreenCampaign)
        assertEquals("p", prefs().getString(Constans.GAME_FACE_ID, ""))
        assertEquals(40, livePieces(screen).size)
        assertTrue(screen.get<Int>("gameTimeCount") in 58..60)
        // Picks a blank cell, one whose typeFace is -1, from the per-column rows 1 to 9, and
        // checks that its ring animation has frames.
        val blank = screen.get<List<List<Piece>>>("pieceList").flatMap { it.subList(1, 10) }.subList(10, 154).first { it.typeFace == -1 }
        assertNotNull(blank.get<Animation<*>>("ringAnimation").keyFrames[0])

        val (a, b) = routablePair(screen)
        driver.tapPiece(a.getCoordX(), a.getCoordY())
        driver.tapPiece(b.getCoordX(), b.getCoordY())
        assertTrue(a.isGone() && b.isGone())
        assertEquals(38, livePieces(screen).size)
        // A match is worth 4 points, the same as in classic mode.
        assertEquals(4, screen.get<Int>("gameScore"))
    }

    @Test
    fun winningASubLevelSavesTheProgressAndStartsTheNext() {
        val score = winSubLevel()
        assertEquals(listOf(1, 2, score), saved())
        // Sub-level 2 doubles the pieces to 80 and gives 120 seconds and 10 shuffles.
        assertEquals(80, livePieces(screen).size)
        assertEquals(120, screen.get<Int>("gameTimeCount"))
        assertEquals(10, screen.get<Int>("numOfShuffle"))
    }

    @Test
    fun afterSubLevelFourTheNextLevelStartsWithOneMoreShuffle() {
        // With sub-level 4 won, saved() moves to level 2, sub-level 1, and the shuffle count rises
        // from 10 to 11.
        screen.set("subLevel", 4)
        val score = winSubLevel()
        assertEquals(listOf(2, 1, score), saved())
        assertEquals(11, screen.get<Int>("numOfShuffle"))
        assertEquals(40, livePieces(screen).size)

        // lost after a match: Restart plays the sub-level again from the score it began with
        driver.waitForPlay()
        val (a, b) = routablePair(screen)
        driver.tapPiece(a.getCoordX(), a.getCoordY())
        driver.tapPiece(b.getCoordX(), b.getCoordY())
        // With isRewarded set, the time-up box offers Restart instead of the video.
        screen.set("isRewarded", true)
        screen.set("gameTimeCount", 1)
        driver.until { driver.boxes().isNotEmpty() }
        driver.tapActor(driver.boxes().single().restartButton)
        // Restart drops the 4 points from the match and goes back to the score the sub-level began
        // with.
        assertEquals(score, screen.get<Int>("gameScore"))
        assertEquals(40, livePieces(screen).size)
    }

    @Test
    fun afterLevelTenFourTheVictoryBoxPostsTheScore() {
        // Level 10, sub-level 4 is the one whose win shows the victory box checked below.
        screen.set("gameLevel", 10)
        screen.set("subLevel", 4)
        val won = winSubLevel()
        val box = driver.boxes().single()
        val score = screen.get<Int>("gameScore")
        // the last sub-level's bonus counts once
        assertEquals(won, score)
        assertEquals(listOf("Congratulations, you win!", "Score:$score", "Score"), texts(box))
        driver.tapActor(box.menuButton)
        assertEquals(score, driver.launcher.gamesService.bestScores[Constans.GAME_SCORE_CAMPAIGN])
        assertEquals(2, driver.launcher.adNetwork.interstitialsShown)
        driver.until { driver.screen is MenuScreen }
    }
}
