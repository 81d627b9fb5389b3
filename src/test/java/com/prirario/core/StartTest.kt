/*
 * Checks that a first start reaches the menu and that the texture atlas has every named region,
 * including all 36 faces of each set in Constans.GAME_FACES.
 */
package com.prirario.core

import Screen.MenuScreen
import Util.Constans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheMenuAfterLoading() {
        val driver = HostDriver()
        driver.toMenu()
        assertTrue(driver.screen is MenuScreen)
        val atlas = driver.game.textureAtlas
        val regions = listOf("background", "title", "soundon", "soundoff", "guideimage", "boom", "ring", "leveltitle",
            "shuffleicon", "unlimitshuffle") + Constans.GAME_FACES.flatMap { face -> (0..35).map { "$face$it" } }
        assertEquals(emptyList<String>(), regions.filter { atlas.findRegion(it) == null })
        // The boom and ring regions must be at least 7 × 70 and 4 × 66 pixels wide.
        assertTrue(atlas.findRegion("boom").regionWidth >= 7 * 70 && atlas.findRegion("ring").regionWidth >= 4 * 66)
    }
}
