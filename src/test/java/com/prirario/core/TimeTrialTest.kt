/*
 * Plays a time-trial game opened from the menu through HostDriver, reading and setting the
 * screen's fields by name to check four rules. A match banks the seconds left as bonus and refills
 * the clock to 30, the time bar changes colour and time-up ends the game, a dead board is
 * reshuffled, and clearing the board adds the bonus and moves on a level. JUnit builds a new
 * instance for each test, so each test starts from its own fresh game.
 */
package com.prirario.core

import Screen.GameScreenRush
import com.badlogic.gdx.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeTrialTest {
    private val driver = HostDriver().toMenu().apply { startGame("timeTrialButton") }
    private val screen = driver.screen

    @Test
    fun aMatchBanksTheSecondsLeftAndRefillsTheClock() {
        assertTrue(screen is GameScreenRush)
        deadBoard(screen, intArrayOf(1, 1, 2, 1), intArrayOf(3, 9, 4, 9))
        // Starting from 12 seconds, the match should bank 11 or 12 as bonus, reset the clock to 30
        // and score 4 for the pair.
        screen.set("gameTimeCount", 12)
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        // the clock may tick once between setting it and the match
        assertTrue(screen.get<Int>("bonusScore") in 11..12)
        assertEquals(30, screen.get<Int>("gameTimeCount"))
        assertEquals(4, screen.get<Int>("gameScore"))
    }

    @Test
    fun theBarWarnsAndTimeUpEndsTheGameAtOnce() {
        screen.set("gameTimeCount", 21)
        // Waiting for the tick down to 20, and later to 10, makes the colour be read after the
        // screen has handled that second.
        driver.until { screen.get<Int>("gameTimeCount") == 20 }
        assertEquals(Color.ORANGE, screen.get<Color>("timebarColor"))
        screen.set("gameTimeCount", 11)
        driver.until { screen.get<Int>("gameTimeCount") == 10 }
        assertEquals(Color.RED, screen.get<Color>("timebarColor"))

        // The 40 banked here is not added on time-up: the box shows Score:0, and Restart clears
        // the bonus.
        screen.set("bonusScore", 40)
        screen.set("gameTimeCount", 1)
        driver.until { driver.boxes().isNotEmpty() }
        assertEquals(listOf("Time up!", "Score:0", "Score", "Restart", "Review"), texts(driver.boxes().single()))
        // a new game banks its own bonus
        driver.tapActor(driver.boxes().single().restartButton)
        assertEquals(0, screen.get<Int>("bonusScore"))
    }

    @Test
    fun aDeadBoardIsShuffledWithoutLimit() {
        // Once the one matching pair is gone the board has no moves, so the screen must shuffle;
        // 142 is the 144 starting pieces less that pair.
        deadBoard(screen, intArrayOf(1, 1, 16, 1))
        driver.tapPiece(1, 1)
        driver.tapPiece(16, 1)
        driver.run(500)
        assertEquals(142, livePieces(screen).size)
        assertTrue(hasMoves(screen))
    }

    @Test
    fun clearingTheBoardAddsTheBankedBonusAndNextStartsTheNextLevel() {
        lastPair(screen)
        screen.set("bonusScore", 40)
        screen.set("gameTimeCount", 2)
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        // the last match refills the clock too, so it cannot run out before the win
        assertTrue(screen.get<Int>("gameTimeCount") >= 29)
        val bonus = screen.get<Int>("bonusScore")
        assertTrue(bonus in 41..42)
        driver.until { driver.boxes().isNotEmpty() }
        // For example, a bonus of 41 gives a final score of 4 + 41 = 45.
        assertEquals(4 + bonus, screen.get<Int>("gameScore"))
        val box = driver.boxes().single()
        assertEquals(listOf("Win level!", "Bonus:$bonus", "Next"), texts(box))
        // The Next button is the box's menuButton; it should start level 2 with a full board, no
        // bonus and one interstitial shown.
        driver.tapActor(box.menuButton)
        assertEquals(2, screen.get<Int>("gameLevel"))
        assertEquals(0, screen.get<Int>("bonusScore"))
        assertEquals(144, livePieces(screen).size)
        assertEquals(1, driver.launcher.adNetwork.interstitialsShown)
    }
}
