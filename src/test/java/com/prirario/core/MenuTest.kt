/*
 * Robolectric tests of the menu: choosing a mode and a face, the sound icon, the guide, the
 * leaderboard button, the rating prompt and continuing a saved campaign. Several tests make one
 * HostDriver after another to act as later app starts. Those starts share the preferences written
 * earlier in the same test, such as the sound choice, PLAY_TIMES and the saved campaign.
 */
package com.prirario.core

import Manager.AudioManager
import Screen.GameScreen
import Screen.GameScreenCampaign
import Util.Constans
import android.content.Intent
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * The menu's state field is read by reflection, and its string form gives names such as
     * "selectmode".
     */
    private fun state(driver: HostDriver) = driver.screen.get<Any>("currentState").toString()

    @Test
    fun aModeAndAFaceStartThatGameWithThoseFaces() {
        val driver = HostDriver().toMenu()
        val menu = driver.screen
        // A mode button leads to face selection, and Back returns to mode selection.
        driver.tapActor(menu.get("timeTrialButton"))
        assertEquals("selectface", state(driver))
        driver.tapActor(menu.get("backButton"))
        assertEquals("selectmode", state(driver))
        driver.tapActor(menu.get("classicButton"))
        driver.tapActor(menu.get<List<Actor>>("typeButtons")[2])
        assertTrue(driver.screen is GameScreen)
        // Face button 2 selects the "p" set, whose regions are named p0 to p35, so every face
        // index falls in 0..35.
        assertEquals("p", driver.game.gameFace)
        assertEquals("p35", driver.screen.get<List<TextureAtlas.AtlasRegion>>("pieceRgList")[35].name)
        assertTrue(livePieces(driver.screen).all { it.typeFace in 0..35 })
    }

    @Test
    fun theSoundIconSwitchesSoundAndTheChoiceIsKeptForTheNextStart() {
        val driver = HostDriver().toMenu()
        val icon = driver.screen.get<Image>("soundButton")
        // The first tap turns sound off: volume and the saved value both become 0, and the icon
        // shows the off texture.
        driver.tapActor(icon)
        assertEquals(0, AudioManager.instance.volume)
        assertEquals(0, prefs().getInt(Constans.SOUND_SAVE_STR, -1))
        assertSame(driver.screen.get<TextureRegion>("soundOffRg").texture, (icon.drawable as SpriteDrawable).sprite.texture)
        driver.tapActor(icon)
        assertEquals(1, AudioManager.instance.volume)
        assertEquals(1, prefs().getInt(Constans.SOUND_SAVE_STR, -1))
        // A third tap leaves sound off, ready for the next start.
        driver.tapActor(icon)

        // A new start reads the saved 0 back into the volume.
        val next = HostDriver().toMenu()
        assertEquals(0, AudioManager.instance.volume)
        next.startGame("classicButton")
        // The sounds are replaced after the game starts so that the piece tap is recorded: the
        // touch sound plays at volume 0.
        val played = recordSounds()
        next.tapPiece(5, 5)
        assertEquals(listOf(Constans.SOUND_TOUCH to 0f), played)
    }

    @Test
    fun theGuideOpensClosesAndOpensAgain() {
        val driver = HostDriver().toMenu()
        val menu = driver.screen
        driver.tapActor(menu.get("guideButton"))
        assertEquals("guide", state(driver))
        // The guide slides in to x 0 and goes back to x 1280 when closed.
        assertEquals(0f, menu.get<Group>("guideGroup").x)
        driver.tapActor(menu.get("backGuideButton"))
        assertEquals("selectmode", state(driver))
        assertEquals(1280f, menu.get<Group>("guideGroup").x)
        driver.tapActor(menu.get("guideButton"))
        assertEquals("guide", state(driver))
    }

    @Test
    fun theScoreButtonShowsAllLeaderboards() {
        val driver = HostDriver().toMenu()
        // The score is submitted directly, so the all-leaderboards log must list it.
        driver.launcher.gamesService.submitScore(Constans.GAME_SCORE_TIME, 12)
        driver.tapActor(driver.screen.get("scoreButton"))
        assertTrue(ShadowLog.getLogsForTag("GamesService").any { it.msg == "all leaderboards: {A_CONNECT_SAVE_SCORE_TIME=12}" })
    }

    @Test
    fun everyFourthStartAsksOnceAndCancelOnlyClosesTheBox() {
        // With 2 saved, the next start is the third and shows no box, and the start after it is
        // the fourth and asks.
        prefs().edit().putInt(Constans.PLAY_TIMES, 2).commit()
        val third = HostDriver().toMenu()
        assertTrue(third.boxes().isEmpty())
        val fourth = HostDriver().toMenu()
        val box = fourth.boxes().single()
        assertEquals(listOf("Help us to improve", "Rating game on store", "Ok", "Cancel"), texts(box))
        // In this box restartButton is Cancel: it closes the box, starts no activity and keeps the
        // count at 4.
        fourth.tapActor(box.restartButton)
        assertTrue(fourth.boxes().isEmpty())
        assertNull(shadowOf(fourth.launcher).nextStartedActivity)
        assertEquals(4, prefs().getInt(Constans.PLAY_TIMES, 0))
        // The fifth start does not ask again.
        assertTrue(HostDriver().toMenu().boxes().isEmpty())
    }

    @Test
    fun okOpensTheStorePageAndStopsTheCounting() {
        // With 7 saved, the next start is the eighth, a multiple of four, so the box shows.
        prefs().edit().putInt(Constans.PLAY_TIMES, 7).commit()
        val driver = HostDriver().toMenu()
        driver.tapActor(driver.boxes().single().menuButton)
        assertEquals(Intent.ACTION_VIEW, shadowOf(driver.launcher).nextStartedActivity.action)
        // Ok stores -1, and later starts neither ask again nor change that value.
        assertEquals(-1, prefs().getInt(Constans.PLAY_TIMES, 0))
        assertTrue(HostDriver().toMenu().boxes().isEmpty())
        assertEquals(-1, prefs().getInt(Constans.PLAY_TIMES, 0))
    }

    @Test
    fun aSavedCampaignCanBeContinuedOrStartedAnew() {
        // A saved campaign at level 3, sub-level 2 with 500 points and face "f". The campaign
        // button then shows a box whose menuButton continues it.
        prefs().edit().putInt(Constans.CAMPAIGN_LEVEL_ID, 3).putInt(Constans.CAMPAIGN_SUBLEVEL_ID, 2)
            .putInt(Constans.CAMPAIGN_SCORE, 500).putString(Constans.GAME_FACE_ID, "f").commit()
        val driver = HostDriver().toMenu()
        driver.tapActor(driver.screen.get("campaignButton"))
        driver.tapActor(driver.boxes().single().menuButton)
        val game = driver.screen
        assertTrue(game is GameScreenCampaign)
        assertEquals(listOf(3, 2, 500), listOf(game.get<Int>("gameLevel"), game.get<Int>("subLevel"), game.get<Int>("gameScore")))
        assertEquals("f", driver.game.gameFace)

        val again = HostDriver().toMenu()
        again.tapActor(again.screen.get("campaignButton"))
        // restartButton discards the saved game: face selection opens, and the new campaign starts
        // at 1, 1, 0 with face "b" from button 0.
        again.tapActor(again.boxes().single().restartButton)
        assertEquals("selectface", state(again))
        again.tapActor(again.screen.get<List<Actor>>("typeButtons")[0])
        val fresh = again.screen
        assertEquals(listOf(1, 1, 0), listOf(fresh.get<Int>("gameLevel"), fresh.get<Int>("subLevel"), fresh.get<Int>("gameScore")))
        assertEquals("b", again.game.gameFace)

        // a saved campaign without its face continues with the first face set
        prefs().edit().putInt(Constans.CAMPAIGN_SUBLEVEL_ID, 2).remove(Constans.GAME_FACE_ID).commit()
        val faceless = HostDriver().toMenu()
        faceless.tapActor(faceless.screen.get("campaignButton"))
        faceless.tapActor(faceless.boxes().single().menuButton)
        assertEquals("b", faceless.game.gameFace)
    }
}
