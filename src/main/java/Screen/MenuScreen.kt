/*
 * Runs the game's main menu on a libGDX scene2d Stage with a stretched 1280x720 world. show()
 * pulls regions and a skin from MainGame and builds three groups: mode buttons, face choice and a
 * lazily built guide panel. A group is active at x = 0 and parked off the right edge at x = 1280.
 * currentState picks which group is in use; changeGroup() moves between the groups, and draw()
 * uses the state to choose what to paint before stage.draw(). Tap listeners play the button sound,
 * save settings and call into MainGame to start a game, rate it or show scores.
 */
package Screen

import GameObjects.LangObject
import GameObjects.MessageBox

import Manager.AudioManager

import Util.Constans

import com.prirario.core.MainGame
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.badlogic.gdx.utils.viewport.Viewport

/**
 * Most fields are lateinit and only assigned in show(), so render() and dispose() depend on libGDX
 * calling show() first, as setScreen does.
 */
class MenuScreen (game: MainGame) : ScreenAdapter(){
    private var mainGame:MainGame
    private lateinit var stage: Stage
    private lateinit var camera: Camera
    private lateinit var viewport: Viewport
    private lateinit var batch: SpriteBatch
    private lateinit var backgroundRG: TextureRegion
    /**
     * Holds the four face buttons plus a back button; it starts parked at x = 1280 and slides to 0
     * when a mode is chosen.
     */
    private lateinit var typeFaceGroup: Group
    private lateinit var mainGroup:Group

    /**
     * Stays null until the guide button is first tapped; after that the same group is reused and
     * only its x changes.
     */
    private var guideGroup:Group? = null
    private lateinit var textureAtlas: TextureAtlas
    private lateinit var gameSkin: Skin
    private lateinit var menuFont: BitmapFont
    private lateinit var backButton: ImageButton
    private lateinit var gameTitleRg: TextureRegion
    private lateinit var classicButton: ImageTextButton
    private lateinit var timeTrialButton: ImageTextButton
    private lateinit var campaignButton: ImageTextButton
    private lateinit var scoreButton: ImageButton
    private lateinit var guideButton:ImageButton

    private var backGuideButton:ImageButton? = null
    private var typeButtons:ArrayList<ImageButton> = ArrayList<ImageButton>()
    /**
     * Prompt text painted above the face buttons while the state is selectface.
     */
    private var selectName:String
    private lateinit var soundButton: Image
    private lateinit var soundOnRg: TextureRegion
    private lateinit var soundOffRg: TextureRegion
    private var guideRg:TextureRegion? = null

    private val langObject = LangObject.instance
    /**
     * Drives both what draw() paints and whether face-button taps do anything.
     */
    private var currentState = State.selectmode

    init {
        mainGame = game
        // Kotlin runs property initialisers and init blocks top to bottom, so langObject is
        // already set when this line runs.
        selectName = langObject.selectType
    }

    override fun show() {
        super.show()

        textureAtlas = mainGame.textureAtlas
        gameSkin = mainGame.gameSkin

        backgroundRG = textureAtlas.findRegion("background")

        gameTitleRg = textureAtlas.findRegion("title")
        soundOnRg = textureAtlas.findRegion("soundon")
        soundOffRg = textureAtlas.findRegion("soundoff")

        // findRegion returns null for an absent region; guideRg is nullable and draw() checks it,
        // so a missing guide image is simply not drawn.
        guideRg = textureAtlas.findRegion("guideimage")

        menuFont = gameSkin.getFont("menufont")

        // The camera starts on the origin; Stage(viewport) below centres it on the 1280x720 world,
        // so the batch sees x from 0 to 1280 and y from 0 to 720.
        camera = OrthographicCamera(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT)
        camera.position.set(0f, 0f, 0f)
        camera.update()

        viewport = StretchViewport(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT, camera)

        stage = Stage(viewport)
        // The stage's own SpriteBatch is reused for the manual drawing in draw(), so the
        // background and the actors share one batch.
        batch = stage.batch as SpriteBatch

        // The saved volume must be applied before the sound icon is chosen below, which reads
        // AudioManager's volume.
        AudioManager.instance.volume = mainGame.saveSound

        mainGroup = Group()

        // The classic button is 220 wide at x 540, so its centre is 650, near the world centre of
        // 640; the 170-wide time-trial and campaign buttons sit to its left and right.
        classicButton = ImageTextButton( langObject.classicButton, gameSkin, "menubutton")
        classicButton.setSize(220f,220f)
        classicButton.setPosition(540f, 150f)
        classicButton.addListener( object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                selectGameMode(Constans.CLASSIC_MODE)
            }
        })

        timeTrialButton = ImageTextButton( langObject.timeTrialButton, gameSkin, "menubutton")
        timeTrialButton.setSize(170f,170f)
        timeTrialButton.setPosition(300f, 170f)
        timeTrialButton.addListener( object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                selectGameMode(Constans.TIME_TRIAL_MODE)
                super.tap(event, x, y, count, button)
            }
        })

        campaignButton = ImageTextButton( langObject.campaignButton, gameSkin, "menubutton")
        campaignButton.setSize(170f,170f)
        campaignButton.setPosition(810f,170f)
        campaignButton.addListener( object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                selectGameMode(Constans.CAMPAIGN_MODE)
            }
        })
        mainGroup.addActor(classicButton)

        mainGroup.addActor(timeTrialButton)
        mainGroup.addActor(campaignButton)

        scoreButton = ImageButton(gameSkin, "scorebutton")
        scoreButton.addListener( object : ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.showScoreOnly()
                super.tap(event, x, y, count, button)
            }
        })
        scoreButton.setPosition(1000f, 620f)
        mainGroup.addActor(scoreButton)

        guideButton = ImageButton(gameSkin, "howtobutton")
        guideButton.addListener(object: ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                createGuideGroup()
            }
        })
        guideButton.setPosition(1100f, 620f)
        mainGroup.addActor(guideButton)

        stage.addActor(mainGroup)

        typeFaceGroup = Group()
        // Face buttons land at x 310, 480, 650 and 820. Each name comes from GAME_FACES[i] so the
        // tap handler can read the chosen face back from the event target.
        for ( i in 0 until 4) {
            typeButtons.add(ImageButton(gameSkin, "type$i"))
            typeButtons[i].name = Constans.GAME_FACES[i]
            typeButtons[i].setPosition(310f + i * 170 ,190f)
            typeButtons[i].addListener(object : ActorGestureListener() {
                override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                    super.tap(event, x, y, count, button)
                    // Taps only act while the face group is the active one.
                    if(currentState == State.selectface){
                        val name = event?.target?.name
                        AudioManager.instance.play(Constans.SOUND_BUTTON)
                        selectTypeFace(name)
                    }
                }
            })
            typeFaceGroup.addActor(typeButtons[i])
        }

        backButton = ImageButton(gameSkin, "backmainmenu")
        backButton.addListener( object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                println("Back select face 1")
                changeGroup()
            }
        })

        backButton.setPosition(50f,324f)
        typeFaceGroup.addActor(backButton)

        stage.addActor(typeFaceGroup)
        // Parked just past the right edge of the 1280-wide world until changeGroup() brings it to
        // 0.
        typeFaceGroup.x = 1280f
        // A volume of 1 means sound on; any other value shows the off icon.
        soundButton = Image (if(AudioManager.instance.volume == 1) soundOnRg else soundOffRg)
        soundButton.addListener( object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                // Toggles between 1 and 0 and stores the value under SOUND_SAVE_STR. The click
                // sound plays only after volume becomes 1, so muting is silent.
                if(AudioManager.instance.volume == 1){
                    AudioManager.instance.volume = 0
                    soundButton.drawable = SpriteDrawable(Sprite(soundOffRg))
                    mainGame.saveInt(Constans.SOUND_SAVE_STR, 0)
                }
                else{
                    AudioManager.instance.volume = 1
                    AudioManager.instance.play(Constans.SOUND_BUTTON)
                    soundButton.drawable = SpriteDrawable(Sprite(soundOnRg))
                    mainGame.saveInt(Constans.SOUND_SAVE_STR, 1)
                }

                super.tap(event, x, y, count, button)
            }
        })
        // Aligning by the bottom-left corner at 720 minus 1.1 heights leaves a gap of one tenth of
        // the icon above it; a height of 80 gives y 632 and a top edge at 712.
        soundButton.setPosition(20f,720f - soundButton.height* 1.1f, Align.bottomLeft)
        stage.addActor(soundButton)

        // Without this the stage gets no touches and none of the listeners fire.
        Gdx.input.inputProcessor = stage
        // Ask for a rating once, on every fourth play
        val playTime = mainGame.getPlayTimes()
        // A play count of -1 never triggers. A count like 8 passes the modulo test, and the flag
        // is set before the box shows so later multiples of four skip it.
        if(playTime != -1 && playTime % 4 == 0 && !mainGame.getIsShownRating()){
            mainGame.setShownRating(true)
            showAskRating()
        }

        // Moves the stage's root actor to the origin over one second.
        stage.addAction(Actions.moveTo(0f,0f,1f))
    }

    /**
     * The box is 700 by 300 at x 290 (990 - 700) and y 210. Its menuButton is wired to rate the
     * game and its restartButton to dismiss; each removes the box first.
     */
    private fun showAskRating() {
        val saveMeBox: MessageBox = MessageBox("", gameSkin)
        saveMeBox.setUp(langObject.ratingTitle, langObject.ratingContent,
                langObject.ratebutton, langObject.cancelButton,990f - 700f, 210f, 700f, 300f)
        saveMeBox.menuButton.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.rateGame()
            }
        })

        saveMeBox.restartButton.addListener(object : ActorGestureListener() {
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
            }
        })
        stage.addActor(saveMeBox)
    }


    /**
     * Builds the guide group once, with a back button in the same spot as the face panel's. Every
     * call then sets the guide state and swaps the guide in for the mode buttons.
     */
    private fun createGuideGroup() {
        if(guideGroup == null){
            println("Create guide...........")
            guideGroup = Group()
            backGuideButton = ImageButton(gameSkin, "backmainmenu")
            backGuideButton?.addListener(object: ActorGestureListener(){
                override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                    super.tap(event, x, y, count, button)

                    AudioManager.instance.play(Constans.SOUND_BUTTON)
                    changeGroup()
                }
            })

            backGuideButton?.setPosition(50f,324f)
            guideGroup?.addActor(backGuideButton)

            stage.addActor(guideGroup)
            guideGroup?.x = 0f
            mainGroup.x = 1280f

        }
        currentState = State.guide
        guideGroup?.x = 0f
        mainGroup.x = 1280f
    }

    /**
     * Back and forward share this switch: selectface returns to selectmode, selectmode advances to
     * selectface, and guide returns to selectmode. Other states do nothing.
     */
    private fun changeGroup() {
        println("Change!!!")
        if(currentState == State.selectface){
            currentState = State.selectmode
            mainGroup.x = 0f
            typeFaceGroup.x = 1280f
        }
        else if( currentState == State.selectmode){
            mainGroup.x = 1280f
            typeFaceGroup.x = 0f
            currentState = State.selectface
        }
        else if(currentState == State.guide){
            mainGroup.x = 0f
            guideGroup?.x = 1280f
            currentState = State.selectmode
        }
    }

    /**
     * Stores the mode and then usually advances to face choice. Campaign with a saved sublevel
     * above 1 first asks whether to continue: a sublevel of 3 opens the box, while 0 or 1 goes
     * straight to the faces.
     */
    private fun selectGameMode(gameMode: Int) {
        AudioManager.instance.play(Constans.SOUND_BUTTON)
        mainGame.setGameMode( gameMode)
        if(gameMode == Constans.CAMPAIGN_MODE){
            val saveSubLevel = mainGame.getSaveInt(Constans.CAMPAIGN_SUBLEVEL_ID)
            val saveGameLevel = mainGame.getSaveInt(Constans.CAMPAIGN_LEVEL_ID)
            val saveGameScore = mainGame.getSaveInt(Constans.CAMPAIGN_SCORE)
            if(saveSubLevel > 1){
                // This box sits at x 390 (990 - 600) and y 210, so it is shifted right of the
                // rating box.
                val continueBox: MessageBox = MessageBox("", gameSkin)
                continueBox.setUp(langObject.continueTitle, "",
                        langObject.continueButton, langObject.cancelButton,
                        990f - 600f, 210f, 700f, 300f)
                continueBox.menuButton.addListener(object : ActorGestureListener() {
                    override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                        super.tap(event, x, y, count, button)
                        continueBox.remove()
                        // The saved face is restored before startGame so the resumed run keeps the
                        // face it was started with.
                        mainGame.gameFace = mainGame.getSaveString(Constans.GAME_FACE_ID)
                        mainGame.startGame(saveSubLevel,saveGameLevel,saveGameScore)
                    }
                })

                continueBox.restartButton.addListener(object : ActorGestureListener() {
                    override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                        super.tap(event, x, y, count, button)
                        continueBox.remove()
                        AudioManager.instance.play(Constans.SOUND_BUTTON)
                        // Cancelling leads to face choice and so to a fresh start through
                        // selectTypeFace.
                        changeGroup()
                    }
                })
                stage.addActor(continueBox)
            }
            else{
                changeGroup()
            }
        }
        else{
            changeGroup()
        }
    }

    /**
     * A null face name falls back to "b". A new game always starts at sublevel 1, level 1 with
     * score 0.
     */
    private fun selectTypeFace( typeFace: String? ) {
        println("typeFace")
        if(typeFace!= null)
            mainGame.gameFace = typeFace
        else
            mainGame.gameFace = "b"
        mainGame.startGame(1,1,0)
    }



    private fun clearScreen() {
        // Clears to black every frame before anything is drawn.
        Gdx.gl.glClearColor( Color.BLACK.r,  Color.BLACK.g,  Color.BLACK.b,  Color.BLACK.a)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    override fun render(delta: Float) {
        super.render(delta)
        clearScreen()
        // Actions and pending listener work advance before drawing, so each frame shows the
        // current positions.
        stage.act(delta)
        draw(delta)
    }

    private fun draw(delta: Float) {

        // The batch matrices are set directly from the camera, which is the one the viewport
        // drives.
        batch.projectionMatrix.set(camera.projection)
        batch.transformMatrix.set(camera.view)
        batch.begin()
        batch.draw(backgroundRG, 0f,0f, 1280f,
                720f)
        // Only items for the current state are painted by hand here. The background always goes
        // first so it lies underneath them.
        if(currentState == State.selectmode) {
            batch.draw(gameTitleRg, 258f,
                    300f)

            classicButton.draw(batch,1f)
            timeTrialButton.draw(batch, 1f)
            campaignButton.draw(batch, 1f)
            soundButton.draw(batch,0.9f)
            scoreButton.draw(batch,1f)

        }
        else if(currentState == State.selectface){
            // The prompt is drawn at x 540, y 460, above the face buttons at y 190.
            menuFont.draw(batch, selectName, 540f,460f)
            for (b in typeButtons){
                b.draw(batch,1f)
            }
        }
        else if(currentState == State.guide){
            if(guideRg != null){
                // The guide image is stretched to 850 by 430 with its lower-left corner at 280,
                // 130.
                batch.draw(guideRg, 280f, 130f, 850f, 430f)
            }
        }
        batch.end()

        // Stage.draw begins its own batch pass, so it has to come after batch.end(); a batch
        // cannot be begun twice.
        stage.draw()
    }

    override fun dispose() {
        textureAtlas.dispose()
        gameSkin.dispose()
        // Stage.dispose also frees the SpriteBatch the stage created, which is the batch used in
        // draw().
        stage.dispose()
        super.dispose()
    }

    /**
     * The three menu states used by currentState, changeGroup() and draw().
     */
    enum class State {
        selectmode,
        selectface,
        guide
    }
}
