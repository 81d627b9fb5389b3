/*
 * Checks the game's scene2d widgets on a bare Stage, using the skin, atlas and font that loading
 * the menu provides. It covers how CommentBox builds its layouts and fades its labels in with a
 * sound each, and how GameButton relabels itself and passes taps on its label to its background.
 * It also covers how StatBar scales its image, and three Utils string helpers.
 */
package com.prirario.core

import GameObjects.CommentBox
import GameObjects.GameButton
import GameObjects.StatBar
import Util.Utils
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The driver is only used to get the loaded skin, atlas and font; no game screen is started.
     */
    private val driver = HostDriver().toMenu()
    private val skin = driver.game.gameSkin
    private val stage = Stage()

    /**
     * Advances the stage in 0.05 s steps, 20 per second; 0.4 s gives 8 steps and 0.5 s gives 10.
     * toInt truncates, so a product just under a whole number would drop a step.
     */
    private fun act(seconds: Float) = repeat((seconds * 20).toInt()) { stage.act(0.05f) }

    @Test
    fun commentBoxFadesItsCommentAndScoreInWithASoundEach() {
        val played = recordSounds()
        val box = CommentBox("", skin, "default")
        box.setUp("Well done", "A comment", 640f, 360f, 700f, 500f)
        stage.addActor(box)
        // setUp takes no score, yet the box shows a fixed "+50" and a "<next>" button after the
        // title and comment.
        assertEquals(listOf("Well done", "A comment", "+50", "<next>"), texts(box))
        val (_, comment, score) = labels(box)
        // After 0.4 s the comment is still hidden. By 0.9 s it is fully shown and one sound has
        // played, and the score fades in with its own sound by 1.4 s.
        act(0.4f)
        assertEquals(0f, comment.color.a)
        act(0.5f)
        assertEquals(1f, comment.color.a)
        assertEquals(0f, score.color.a)
        assertEquals(listOf(2 to 1f), played)
        act(0.5f)
        assertEquals(1f, score.color.a)
        assertEquals(listOf(2 to 1f, 2 to 1f), played)
    }

    @Test
    fun commentBoxBuildsItsHintAndVictoryLayouts() {
        // setUpSaveMe supplies its own "Need a hint?" title, and its question becomes the second
        // label.
        val hint = CommentBox("", skin, "default").apply { setUpSaveMe("Use a hint?", 0f, 0f, 700f, 500f) }
        assertEquals(listOf("Need a hint?", "Use a hint?", "<Yes>", "<No>"), texts(hint))
        assertEquals(listOf("<Yes>", "<No>"), listOf(hint.yesButton.text.toString(), hint.noButton.text.toString()))
        val victory = CommentBox("", skin, "default").apply { setUpVictory("Victory", "All done", 0f, 0f, 700f, 500f) }
        assertEquals(listOf("Victory", "All done", "<Ok>"), texts(victory))
        assertEquals("<Ok>", victory.yesButton.text.toString())
    }

    @Test
    fun gameButtonTakesTapsOnItsLabelAsOneGroup() {
        val font = driver.game.assetManager.get("letter.fnt", BitmapFont::class.java)
        val button = GameButton("Play", driver.game.textureAtlas.findRegion("soundon"), 100f, 200f, font)
        button.add(stage)
        button.updateLable("Again")
        val label = button.background.children[1] as Label
        assertEquals("Again", label.text.toString())
        // With the button at (100, 200), its label sits 80 right and 10 up.
        assertEquals(Vector2(180f, 210f), Vector2(label.x, label.y))
        var taps = 0
        button.background.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) { taps++ }
        })
        val p = label.localToStageCoordinates(Vector2(label.width / 2, label.height / 2))
        // Stage.touchDown takes screen coordinates with y growing downward, so the stage y is
        // flipped against the 720-pixel height.
        stage.touchDown(p.x.toInt(), 720 - p.y.toInt(), 0, 0)
        stage.touchUp(p.x.toInt(), 720 - p.y.toInt(), 0, 0)
        // The touch lands on the label, yet the listener on the background group gets exactly one
        // click, because scene2d passes the event on to the label's parents.
        assertEquals(1, taps)
    }

    @Test
    fun statBarScalesItsBarAndStandsAboveItsLabel() {
        val bar = StatBar(driver.game.textureAtlas.findRegion("shuffleicon"), skin, "Speed", 0f, 0f)
        val row = HorizontalGroup()
        bar.add(row)
        // The percent is taken out of 100, so 50 halves the image's vertical scale.
        bar.setPercent(50f)
        val (image, label) = (row.children.single() as Group).children.toList()
        assertEquals(0.5f, image.scaleY)
        assertEquals("Speed", (label as Label).text.toString())
        assertTrue(image.y > label.y)
    }

    @Test
    fun utilsFormatShuffleAndStripSpaces() {
        // getNumberFormat groups thousands with commas. shuffleAnswer returns a reordering of the
        // letters and leaves its input unchanged. removeBlankspace drops spaces, keeps the tab and
        // upper-cases the rest.
        assertEquals("1,234,567", Utils.getNumberFormat(1234567))
        val letters = "matching".toCharArray()
        val shuffled = Utils.shuffleAnswer(letters)
        assertEquals(letters.sorted(), shuffled.sorted())
        assertEquals("matching", String(letters))
        assertEquals("AB\tC", Utils.removeBlankspace(" a b\tc "))
    }
}
