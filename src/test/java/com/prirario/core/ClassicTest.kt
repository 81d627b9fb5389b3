/*
 * Robolectric tests of classic mode on a 16 by 9 board tapped through HostDriver.tapPiece. Most
 * tests call deadBoard first, which fills the board with a face pattern that has no move. It then
 * copies faces to create only the listed pairs, so the test decides exactly which matches exist.
 */
package com.prirario.core

import GameObjects.Piece
import Screen.GameScreen
import com.badlogic.gdx.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassicTest {
    private val driver = HostDriver().toMenu().apply { startGame("classicButton") }
    private val screen = driver.screen

    @Test
    fun playSelectsRemovesRoutablePairsAndKeepsBlockedOnes() {
        assertTrue(screen is GameScreen)
        // (1,1)-(2,1) is an adjacent pair and (9,5)-(13,7) a blocked one. (3,9)-(4,9) keeps a move
        // on the board after the first match, so no shuffle changes the faces.
        val board = deadBoard(screen, intArrayOf(1, 1, 2, 1), intArrayOf(9, 5, 13, 7), intArrayOf(3, 9, 4, 9))
        assertEquals(144, livePieces(screen).size)

        // A second tap on the selected piece clears the selection.
        driver.tapPiece(5, 5)
        driver.tapPiece(5, 5)
        assertNull(screen.get("firstPiece"))
        // Tapping a piece with a different face moves the selection to it.
        driver.tapPiece(5, 5)
        driver.tapPiece(6, 5)
        assertSame(board[6][5], screen.get("firstPiece"))
        driver.tapPiece(6, 5)

        // Equal faces with no route stay on the board, and the selection is cleared.
        driver.tapPiece(9, 5)
        driver.tapPiece(13, 7)
        assertFalse(board[9][5].isGone() || board[13][7].isGone())
        assertNull(screen.get("firstPiece"))

        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        assertTrue(board[1][1].isGone() && board[2][1].isGone())
        assertEquals(4, screen.get<Int>("gameScore"))
        assertEquals(142, screen.get<Int>("remainPiece"))
    }

    @Test
    fun pathsTakeAtMostTwoTurnsAroundTheBorder() {
        // (1,1) and (16,9) are opposite corners, which would need more than two turns. (16,1)
        // shares row 1 with (1,1) and can be reached through the border row below.
        val board = deadBoard(screen, intArrayOf(1, 1, 16, 9), intArrayOf(1, 1, 16, 1), intArrayOf(3, 9, 4, 9))
        driver.tapPiece(1, 1)
        driver.tapPiece(16, 9)
        assertFalse(board[1][1].isGone() || board[16][9].isGone())

        driver.tapPiece(1, 1)
        driver.tapPiece(16, 1)
        assertTrue(board[1][1].isGone() && board[16][1].isGone())
        // from (16,1) down to the border row, along it and up to (1,1)
        assertEquals(18, screen.get<Int>("maxCount"))
    }

    @Test
    fun levelTwoSlidesTheColumnsIntoTheGaps() {
        // On level 2 the pieces above a gap move down into it. (1,1) gets the face from (1,2), and
        // the top cells of both columns become empty.
        screen.set("gameLevel", 2)
        val board = deadBoard(screen, intArrayOf(1, 1, 2, 1), intArrayOf(3, 9, 4, 9))
        val above = board[1][2].typeFace
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        driver.run(500)
        assertEquals(above, board[1][1].typeFace)
        assertFalse(board[1][1].isGone())
        assertTrue(board[1][9].isGone() && board[2][9].isGone())
    }

    @Test
    fun aDeadBoardIsShuffledUsingOneShuffle() {
        // This is the only pair, so the match leaves no move, and the board is reshuffled using
        // one of the 10 shuffles.
        val board = deadBoard(screen, intArrayOf(1, 1, 16, 1))
        driver.tapPiece(1, 1)
        driver.tapPiece(16, 1)
        driver.run(500)
        assertEquals(9, screen.get<Int>("numOfShuffle"))
        assertEquals(142, livePieces(screen).size)
        assertTrue(hasMoves(screen))
    }

    @Test
    fun timeTurnsTheBarRedAndRunsOutIntoTheGameOverBox() {
        // The bar turns red when the count drops from 61 to 60.
        screen.set("gameTimeCount", 61)
        driver.until { screen.get<Int>("gameTimeCount") == 60 }
        assertEquals(Color.RED, screen.get<Color>("timebarColor"))

        // isRewarded skips the video offer, so running out of time leads straight to the time-up
        // box.
        screen.set("isRewarded", true)
        screen.set("gameTimeCount", 1)
        driver.until { driver.boxes().isNotEmpty() }
        val box = driver.boxes().single()
        assertEquals("Time up!", texts(box).first())
        // Taps on the board are ignored while the box is showing.
        driver.tapPiece(3, 3)
        assertNull(screen.get("firstPiece"))

        driver.tapActor(box.hideButton)
        assertTrue(driver.boxes().isEmpty())
    }

    @Test
    fun restartPlaysTheLevelAgainWithItsStartingShufflesAndNoScore() {
        deadBoard(screen, intArrayOf(1, 1, 2, 1), intArrayOf(3, 9, 4, 9))
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        // Lowering the shuffles shows that Restart resets them to the level's 10.
        screen.set("numOfShuffle", 3)
        screen.set("isRewarded", true)
        screen.set("gameTimeCount", 1)
        driver.until { driver.boxes().isNotEmpty() }
        driver.tapActor(driver.boxes().single().restartButton)
        assertEquals(0, screen.get<Int>("gameScore"))
        assertEquals(10, screen.get<Int>("numOfShuffle"))
        assertEquals(144, livePieces(screen).size)
        driver.waitForPlay()
        // The timer starts again from its full time, so at least 479 seconds remain.
        assertTrue(screen.get<Int>("gameTimeCount") >= 479)
    }

    @Test
    fun clearingTheBoardGivesTheTimeBonusAndNextStartsTheNextLevel() {
        lastPair(screen)
        screen.set("numOfShuffle", 7)
        driver.tapPiece(1, 1)
        driver.tapPiece(2, 1)
        driver.until { driver.boxes().isNotEmpty() }
        val bonus = screen.get<Int>("bonusScore")
        // The bonus is 5 points per second left, and this one is above 2350 because almost no time
        // has passed.
        assertEquals(5 * screen.get<Int>("gameTimeCount"), bonus)
        assertTrue(bonus > 5 * 470)
        assertEquals(4 + bonus, screen.get<Int>("gameScore"))
        val box = driver.boxes().single()
        assertEquals(listOf("Win level!", "Bonus:$bonus", "Next"), texts(box))

        driver.tapActor(box.menuButton)
        assertEquals(2, screen.get<Int>("gameLevel"))
        // The 7 shuffles left carry over to the next level instead of resetting.
        assertEquals(7, screen.get<Int>("numOfShuffle"))
        assertEquals(1, driver.launcher.adNetwork.interstitialsShown)
        assertEquals(144, livePieces(screen).size)
    }
}
