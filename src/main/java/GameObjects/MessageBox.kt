/*
 * Builds a scene2d dialog window with one of three layouts: three buttons, a single button, or two
 * buttons. Each setUp overload sizes and places the window, then stacks a pulsing title, a wrapped
 * message that fades in after a delay, and the buttons into a Table added to the window. Callers
 * attach listeners through the button properties after calling setUp. A button property an
 * overload does not create stays unset, and reading it throws.
 */
package GameObjects

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.utils.Align

import Manager.AudioManager
import Util.Constans

class MessageBox (title: String?, skin: Skin?) : Window(title, skin) {
    /**
     * Only the three-button overload creates hideButton; the other two overloads leave it unset.
     */
    lateinit var hideButton : ImageTextButton
        private set
    lateinit var menuButton: ImageTextButton
        private set
    lateinit var restartButton: ImageTextButton
        private set

    /**
     * Three-button layout. Menu, restart and hide buttons are placed left to right with 20 units
     * between them.
     */
    fun setUp (titleStr: String, contentStr: String, menuTitle: String,
               restartTitle: String, hideTitle: String, x:Float, y:Float, w:Float, h:Float) {
        this.setSize(w,h)
        this.setPosition(x,y)

        val tb = Table()
        val title = Label(titleStr,skin,"boxfont","white")
        title.setAlignment(Align.center)
        // The title pulses forever, one second out and one second in.
        title.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(Actions.fadeOut(1f),Actions.fadeIn(1f))))
        tb.add(title).row()
        val content = Label(contentStr,skin,"boxfont","realorange")
        content.setWrap(true)
        content.setAlignment(Align.center)
        // Alpha starts at 0 so the message stays invisible until the delayed fadeIn raises it to
        // 1. For example, it is hidden for 1 second, then fully shown 1.5 seconds after setUp.
        content.setColor(1f,0f,0f,0f)
        content.addAction(Actions.sequence(Actions.delay(1f),
                Actions.fadeIn(0.5f),
                Actions.run { }))
        // A fixed 660 by 100 cell gives the wrapped label a width to wrap against.
        tb.add(content).width(660f).height(100f).expand()
        tb.row()

        val hozTb = HorizontalGroup()
        menuButton = ImageTextButton(menuTitle,skin,"boxbutton")
        hozTb.addActor(menuButton)
        restartButton = ImageTextButton(restartTitle,skin,"boxbutton")
        hozTb.addActor(restartButton)
        hideButton = ImageTextButton(hideTitle,skin,"boxbutton")
        hozTb.addActor(hideButton)

        hozTb.space(20f)

        tb.add(hozTb)
        add(tb)
    }


    /**
     * Single-button layout. The only button is stored in menuButton, so restartButton and
     * hideButton stay unset.
     */
    fun setUp (titleStr: String, contentStr: String, buttonName: String,
               x:Float, y:Float, w:Float, h:Float) {

        this.setSize(w,h)
        this.setPosition(x,y)

        val tb = Table()

        val title = Label(titleStr,skin,"boxfont","white")
        title.setAlignment(Align.center)
        title.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(Actions.fadeOut(1f),Actions.fadeIn(1f))))
        tb.add(title).row()
        val content = Label(contentStr,skin,"boxfont","realorange")
        content.setWrap(true)
        content.setAlignment(Align.center)
        content.setColor(1f,0f,0f,0f)
        content.addAction(Actions.sequence(Actions.delay(1f),
                Actions.fadeIn(0.5f),
                Actions.run { }))
        tb.add(content).width(660f).height(100f).expand()
        tb.row()

        menuButton = ImageTextButton(buttonName,skin,"boxbutton")
        tb.add(menuButton).expand()
        add(tb)

    }


    /**
     * Yes/no layout. The yes button is stored in menuButton and the no button in restartButton.
     */
    fun setUp (titleStr: String, contentStr: String, yesButton: String, noButton: String,
               x:Float, y:Float, w:Float, h:Float){
        this.setSize(w,h)
        this.setPosition(x,y)
        val tb = Table()

        val title = Label(titleStr,skin,"boxfont","white")
        title.setAlignment(Align.center)
        title.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(Actions.fadeOut(1f),Actions.fadeIn(1f))))
        tb.add(title).row()
        val content = Label(contentStr,skin,"boxfont","realorange")
        content.setWrap(true)
        content.setAlignment(Align.center)
        content.setColor(1f,0f,0f,0f)
        content.addAction(Actions.sequence(Actions.delay(1f),
                Actions.fadeIn(0.5f),
                Actions.run { AudioManager.instance.play(Constans.SOUND_SCORE_APPEAR) }))
        tb.add(content).width(660f).height(100f).expand()
        tb.row()

        val hozTb = HorizontalGroup()
        menuButton = ImageTextButton(yesButton,skin, "boxbutton")
        hozTb.addActor(menuButton)
        restartButton = ImageTextButton(noButton, skin,"boxbutton")
        hozTb.space(20f)
        hozTb.addActor(restartButton)
        tb.add(hozTb)
        add(tb)
    }

}
