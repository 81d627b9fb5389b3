/*
 * Runs one level-based, timed tile-matching game on a libGDX Stage. Each level builds a padded
 * grid of tiles, the player taps two tiles with the same face, and the pair is removed only when a
 * path of empty cells with at most two turns joins them. Taps go from the Stage listener through
 * touchStage into selectPiece, which checks the pair with isRouted and findPath and refills the
 * clock. A moment later it slides tiles with a per-level move effect and reshuffles if no pair can
 * be joined. A repeating Timer task moves currentSate from prelevel to play and counts the clock
 * down to a game over, while render draws the board, score, time bar and matched path. The grid,
 * path buffers and selection are shared mutable fields, and findPath restores every cell state it
 * changes before selection or shuffling reads the grid again.
 */
package Screen

import GameObjects.LangObject
import GameObjects.MessageBox
import GameObjects.Piece

import Manager.AudioManager
import Util.Constans

import com.prirario.core.MainGame
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.ScreenAdapter
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener
import com.badlogic.gdx.utils.Timer
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.badlogic.gdx.utils.viewport.Viewport

import java.util.ArrayList
import java.util.Collections

/**
 * mainGame supplies the atlas, skin, fonts and face set, and receives the score post, menu return,
 * interstitial and reward-video calls.
 */
class GameScreenRush(private var mainGame:MainGame):ScreenAdapter() {
    private val TAG = "TEST ZZZ"

    /**
     * Caps how many cells one findPath candidate may hold and sizes directionList, tempLineList
     * and lineList, one slot per visited cell.
     */
    private val MAX_PIECES = 144
    /**
     * COL and ROW are the highest grid indices, not counts. The grid is 18 columns by 11 rows, and
     * only columns 1..16 and rows 1..9 hold tiles: 16 × 9 = 144, which matches TOTAL_PIECE.
     */
    private val COL = 17
    private val ROW = 10
    private val TOTAL_PIECE = 144
    /**
     * Indexed as pieceList[col][row], border cells included; findPath uses a piece's coordinates
     * directly as these two indices.
     */
    private var pieceList = ArrayList<ArrayList<Piece>>()
    private var gameScore = 0
    /**
     * Sum of the seconds left on the clock at each match in the current level; it joins gameScore
     * only when the level is won.
     */
    private var bonusScore = 0
    private var gameTimeCount = 0
    /**
     * First tile of a pending pair, or null when nothing is selected.
     */
    private var firstPiece: Piece? = null
    private var timebarColor = Color.GREEN
    /**
     * Decides which branch the clock task runs, whether taps are handled and what draw shows; line
     * lasts only while the matched path is on screen.
     */
    private var currentSate:GameState = GameState.prelevel
    private var rewardType:RewardType = RewardType.none
    private var isRewarded = false

    private lateinit var stage: Stage
    private lateinit var clockTask: Timer.Task
    private lateinit var viewport: Viewport
    private lateinit var camera: Camera
    private lateinit var batch: Batch
    private lateinit var textureAtlas: TextureAtlas
    private lateinit var backgroundRg: TextureRegion
    private lateinit var boomRg: TextureRegion
    private lateinit var ringRg: TextureRegion
    private lateinit var gameSkin: Skin
    private lateinit var levelTitleRg: TextureRegion
    private lateinit var shuffleIcon: TextureRegion

    /**
     * Tiles still on the board; each match takes 2, so 72 matches empty a level, and reaching 0
     * schedules the win.
     */
    private  var remainPiece = TOTAL_PIECE

    /**
     * directionList[i] holds the step direction findPath used to reach the i-th cell of the
     * current candidate path; index 0 gets the none that isRouted passes in.
     */
    private lateinit var directionList: Array<Pdirection>

    /**
     * Length in cells of the shortest path found by the last isRouted call, or Integer.MAX_VALUE
     * if none was found; drawLine reads it after a match.
     */
    private var maxCount = Integer.MAX_VALUE
    /**
     * Grid position of the start piece, which is the target the search walks back to from the end
     * piece.
     */
    private var currentX = 0
    private var currentY = 0
    /**
     * Depth of the current findPath candidate; each call increments it on entry and decrements it
     * on exit, so it is 0 again between searches.
     */
    private var currentPathCount = 0
    private var pathCount = 0

    /**
     * tempLineList is the candidate path being built; lineList keeps the shortest complete one,
     * ordered from the end piece to the start piece.
     */
    private var tempLineList = Array<Vector2>(MAX_PIECES) {Vector2()}
    private var lineList = Array<Vector2>(MAX_PIECES) {Vector2()}

    /**
     * Grid positions of the most recently matched pair, stored before removal so the levelN move
     * effects know which rows or columns to slide.
     */
    private var startPieceX = 0
    private var startPieceY = 0
    private var endPieceX = 0
    private var endPieceY = 0
    /**
     * drawLine uses a separate renderer per path segment, so at most 50 segments are drawn.
     */
    private val shapeLines = Array<ShapeRenderer>(50){ShapeRenderer()}
    private var gameLevel = 1

    private var timeShapeBG = ShapeRenderer()
    private var timeShapeGreen = ShapeRenderer()

    /**
     * Seconds of the level title screen; the clock task counts it down and resets it to 2 for the
     * next level.
     */
    private var preLevelTime = 2
    private val langObject = LangObject.instance
    /**
     * Time accumulated in the line state; draw switches back to play once it passes 0.15 s.
     */
    private var lineTimeCount = 0f
    private lateinit var numberFont:BitmapFont
    private lateinit var letterFont:BitmapFont

    private val PROGRESS_BAR_WIDTH = 40f
    private val PROGRESS_BAR_HEIGHT = 400f
    /**
     * Cell width and height in world units, used by drawLine to turn grid indices into screen
     * points.
     */
    private val w: Float = 72f
    private val h: Float = 78f
    /**
     * Indexed by face id, so pieceRgList[typeFace] is a tile's image.
     */
    private var pieceRgList = ArrayList<TextureRegion>()

    /**
     * win and over both stop the clock task from counting, because it only acts in play and
     * prelevel.
     */
    private enum class GameState{
        line, play, pause, prelevel, win, over
    }

    enum class Pdirection{
        left, right, up, down, none
    }

    private enum class RewardType{
        time, shuffle, none
    }

    override fun show() {
        super.show()
        textureAtlas = mainGame.textureAtlas
        gameSkin = mainGame.gameSkin
        backgroundRg = textureAtlas.findRegion("background")
        boomRg = textureAtlas.findRegion("boom")
        ringRg = textureAtlas.findRegion("ring")
        levelTitleRg = textureAtlas.findRegion("leveltitle")
        shuffleIcon = textureAtlas.findRegion("unlimitshuffle")

        val gameType = mainGame.gameFace
        // Face ids 0..35 are loaded in order, so each id is also its index in pieceRgList;
        // generateType produces the same 36 ids.
        for (i in 0 until 36) {
            pieceRgList.add(textureAtlas.findRegion("$gameType$i"))
        }
        numberFont = mainGame.assetManager.get(Constans.NUMBER_FONT, BitmapFont::class.java)
        letterFont = mainGame.assetManager.get(Constans.LETTER_FONT,BitmapFont::class.java)
        camera = OrthographicCamera(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT)
        camera.position.set(0f, 0f, 0f)
        camera.update()
        viewport = StretchViewport(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT, camera)
        stage = Stage(viewport)
        batch = stage.batch
        // setUpNewLevel reads pieceRgList, ringRg and boomRg, so it has to run after the atlas
        // lookups above.
        setUpNewLevel()
        stage.addListener(object:ActorGestureListener(){
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchDown(event, x, y, pointer, button)
            }

            // Selection fires on release rather than press, with Stage coordinates passed on to
            // touchStage.
            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                touchStage(x, y)
            }
        })
        // All entries start at none; findPath overwrites them slot by slot as the search goes
        // deeper.
        directionList = Array(MAX_PIECES, {Pdirection.none})

        // Fires after 1 s and then every 1 s. In play it lowers the clock; in prelevel it counts
        // down the title screen; in line, pause, win and over it does nothing, so the clock also
        // stands still while the path is shown.
        clockTask = Timer.schedule(object:Timer.Task(){
            override fun run() {
                if(currentSate == GameState.play){
                    gameTimeCount--
                    if(gameTimeCount == 20){
                        timebarColor = Color.ORANGE
                    }
                    else if(gameTimeCount == 10){
                        timebarColor = Color.RED
                    }
                    // gameOver sets the state to over, so later ticks skip this branch and
                    // gameOver runs once per clock expiry.
                    if(gameTimeCount <= 0){
                        gameOver(langObject.timeUp)
                    }
                }
                else if(currentSate == GameState.prelevel){
                    // Starting from 2, play begins on the second tick, about 2 s after the level
                    // was set up, and the counter is rearmed for the next level.
                    preLevelTime--
                    if(preLevelTime == 0){
                        preLevelTime = 2
                        currentSate = GameState.play
                    }
                }
            }
        }, 1f, 1f)
        // Stage input is wired only after the board and the clock exist.
        Gdx.input.inputProcessor = stage
    }

    /**
     * Starts a level with a full 30-second clock and no bonus banked. pieceList must be empty
     * first, because this appends a new column list for every col rather than replacing existing
     * ones.
     */
    private fun setUpNewLevel() {
        gameTimeCount = Constans.LEVEL_TIME_RUSH
        bonusScore = 0
        timebarColor = Color.GREEN
        // 144 shuffled face ids, one for each interior cell, used in order through count.
        val faceList = generateType()
        var count = 0
        remainPiece = TOTAL_PIECE
        // Both ranges are inclusive, so this builds columns 0..17 with rows 0..10 each.
        for (col in 0..COL) {
            pieceList.add(ArrayList<Piece>())
            for (row in 0..ROW) {
                var piece: Piece
                // the outer ring of cells stays empty so paths can go around the board
                if (col == 0 || col == COL || row == 0 || row == ROW) {
                    // Border cells get face -1 and no images; they exist so paths can use them and
                    // the grid indices stay uniform.
                    piece = Piece(col, row, -1, null, null, null)
                } else {
                    piece =
                        Piece(col, row, faceList[count], pieceRgList[faceList[count]], ringRg, boomRg)
                    count++
                }
                pieceList[col].add(piece)
            }
        }
    }

    private fun touchStage(x: Float, y: Float) {
        // Taps are ignored during the title screen and after a game over; they are still handled
        // in play, line, win and pause.
        if(currentSate == GameState.over || currentSate == GameState.prelevel){
            return
        }
        // Every non-gone piece whose area contains the point is toggled with selected() and passed
        // to selectPiece; selectPiece calls selected() again on pieces it drops from the
        // selection.
        for (pList in pieceList) {
            for(p in pList){
                if(!p.isGone()){
                    if(p.matchCoordinate(x, y)){
                        p.selected()
                        selectPiece(p)
                    }
                }
            }
        }
    }

    private fun resetTimerClock() {
        // The seconds left are banked before the clock is refilled. For example, matching with 25
        // s left adds 25 to bonusScore.
        bonusScore += gameTimeCount
        timebarColor = Color.GREEN
        gameTimeCount = Constans.LEVEL_TIME_RUSH
    }

    private fun selectPiece(selectP: Piece) {
        // No pending tile: this one becomes the first of the pair.
        if(firstPiece == null) {
            firstPiece = selectP
            AudioManager.instance.play(Constans.SOUND_TOUCH)
        }
        else if(firstPiece == selectP){
            AudioManager.instance.play(Constans.SOUND_TOUCH)
            firstPiece = null
        }
        else if (firstPiece!!.typeFace != selectP.typeFace) {
            AudioManager.instance.play(Constans.SOUND_TOUCH)
            firstPiece!!.selected()
            firstPiece = selectP
        }
        else if (isRouted(firstPiece!!, selectP)) {
            AudioManager.instance.play(Constans.SOUND_MATCH)
            startPieceX = firstPiece!!.getCoordX()
            startPieceY = firstPiece!!.getCoordY()
            endPieceX = selectP.getCoordX()
            endPieceY = selectP.getCoordY()
            firstPiece!!.remove()
            selectP.remove()
            firstPiece = null
            // line state makes draw show the path for 0.15 s before returning to play.
            currentSate = GameState.line
            remainPiece-=2
            // Each match is worth 4 points, plus the banked time bonus on a win.
            gameScore+=4
            resetTimerClock()
            if(remainPiece == 0){
                // On the last pair the win box appears after 1 s, and no move effect or reshuffle
                // runs.
                Timer.instance().scheduleTask(object:Timer.Task(){
                    override fun run() {
                        winGame()
                    }
                }, 1f)
            }
            else {
                // The 0.2 s delay outlasts the 0.15 s line phase in draw, which matters because
                // remainMoves calls isRouted and that rewrites lineList and maxCount, which
                // drawLine reads.
                Timer.instance().scheduleTask(object:Timer.Task(){
                    override fun run() {
                        // Level 1 and any level above 10 have no move effect, so tiles stay where
                        // they are.
                        when(gameLevel){
                            2 -> level2MoveEffect()
                            3 -> level3MoveEffect()
                            4 -> level4MoveEffect()
                            5 -> level5MoveEffect()
                            6 -> level6MoveEffect()
                            7 -> level7MoveEffect()
                            8 -> level8MoveEffect()
                            9 -> level9MoveEffect()
                            10 -> level10MoveEffect()
                        }
                        // If no pair on the reshaped board can be joined, the faces are
                        // reshuffled.
                        if(!remainMoves()){
                            shuffleBoard()
                        }
                    }
                }, 0.2f)
            }
        } else {
            // Same face but no path with two or fewer turns: both tiles are deselected and the
            // selection is cleared.
            AudioManager.instance.play(Constans.SOUND_WRONG)
            firstPiece!!.selected()
            selectP.selected()
            firstPiece = null
        }
    }

    private fun isRouted(startP: Piece, endP: Piece): Boolean {
        // both ends are made passable while the path is searched
        startP.setState(Constans.REMOVE_STATE)
        endP.setState(Constans.REMOVE_STATE)
        // The search starts at the end piece and succeeds when it reaches these start coordinates.
        currentX = startP.getCoordX()
        currentY = startP.getCoordY()
        // maxCount is reset so that any completed path found by findPath replaces it.
        maxCount = Integer.MAX_VALUE
        pathCount = 0
        findPath(endP.getCoordX(), endP.getCoordY(), Pdirection.none)
        // Both pieces are set back to ALIVE_STATE after the search, so a failed check leaves the
        // board as it was.
        startP.setState(Constans.ALIVE_STATE)
        endP.setState(Constans.ALIVE_STATE)
        // true when findPath recorded at least one complete path.
        return maxCount != Integer.MAX_VALUE
    }

    /**
     * A depth-first search over the grid that tries every move left, right, up and down, with dx
     * and dy as the cell being entered and direct as the step used to get there. It stops at the
     * edge of the grid, at live tiles, at 144 cells of depth, and at any candidate with more than
     * two turns. Each shorter complete path found is copied into lineList.
     */
    private fun findPath(dx: Int, dy: Int, direct: Pdirection) {
        // state 0 is a piece on the board, which blocks the path
        if (dx < 0 || dx > COL || dy < 0 || dy > ROW || pieceList[dx][dy].getState() == Constans.ALIVE_STATE || currentPathCount > MAX_PIECES - 1)
            return

        // This slot is overwritten before the turn check, so a rejected step never leaves stale
        // data that a later sibling call would read.
        directionList[currentPathCount] = direct
        // Example: none, left, left, up, right gives pCount 5; countTurn compares pairs at indices
        // 1–2, 2–3 and 3–4 and finds 2 turns, which is allowed. One more change of direction would
        // make 3, and that branch is pruned.
        if (countTurn(directionList, currentPathCount + 1) > 2)
            return
        // A fresh Vector2 is used for each cell, so lineList can keep references to the cells of
        // the best path while tempLineList goes on changing.
        tempLineList[currentPathCount] = Vector2(dx.toFloat(), dy.toFloat())
        // The cell is marked while it is on the current candidate path, and set back to
        // REMOVE_STATE on the way out.
        currentPathCount++
        pieceList[dx][dy].setState(Constans.MARKED_STATE)

        // The start piece has been reached, so the candidate is complete and no further steps are
        // tried from here.
        if (dx == currentX && dy == currentY) {
            // Only a strictly shorter path replaces the stored one, so among paths of equal length
            // the first one found is kept.
            if (currentPathCount < maxCount) {
                maxCount = currentPathCount
                var i = 0
                while (i < maxCount) {
                    lineList[i] = tempLineList[i]
                    i++
                }
            }
        } else {
            // The order left, right, up, down decides which equal-length path is found first and
            // is then drawn.
            findPath(dx - 1, dy, Pdirection.left)
            findPath(dx + 1, dy, Pdirection.right)
            findPath(dx, dy + 1, Pdirection.up)
            findPath(dx, dy - 1, Pdirection.down)
        }
        // This undoes the entry step. Even the start and end cells end up in REMOVE_STATE here,
        // which isRouted then overrides with ALIVE_STATE.
        currentPathCount--
        pieceList[dx][dy].setState(Constans.REMOVE_STATE)
    }

    /**
     * Counts the changes of direction between consecutive steps from index 1 up to pCount-1. Index
     * 0 is left out, so the first step is never counted as a turn.
     */
    private fun countTurn(list: Array<Pdirection>, pCount: Int): Int {
        var turnCount = 0
        for (i in 2 until pCount) {
            if(list[i-1] != list[i]){
                turnCount++
            }
        }
        return turnCount
    }

    /**
     * Minimum number of movable tiles shuffleBoard must reach: fewer than 5 tiles left needs 1, 5
     * to 19 needs 3, and 20 or more needs 5. For example, 12 tiles left gives 3.
     */
    private fun calcualeRemainMove():Int{
        var remainMoves = 0

        when{
            remainPiece < 5 -> {
                remainMoves = 1
            }
            remainPiece in 5..19 -> {
                remainMoves = 3
            }
            else -> { remainMoves = 5
            }
        }
        return remainMoves
    }

    /**
     * Redeals the faces of the remaining tiles among their own cells until getNumOfMoves reaches
     * the target from calcualeRemainMove. The tiles keep their positions and only typeFace
     * changes. The images are updated once after the loop.
     */
    private fun shuffleBoard() {
        AudioManager.instance.play(Constans.SOUND_SHUFFLE)
        val xnumber = calcualeRemainMove()
        val tempTypeFaceList = ArrayList<Int>()
        do{
            Gdx.app.log(TAG, "do shuffle!!!")
            for (list in pieceList) {
                for (piece in list) {
                    // Faces are collected in column-then-row order, which is the same order the
                    // write-back loop below uses.
                    if (!piece.isGone())
                        tempTypeFaceList.add(piece.typeFace)
                }
            }
            for (i in tempTypeFaceList) {
                print("*" + i)
            }
            // Shuffling the same multiset keeps every face count even, so pairs remain
            // completable.
            Collections.shuffle(tempTypeFaceList)


            println("\n")
            for (i in tempTypeFaceList) {
                print("*" + i)
            }
            for(list in pieceList){
                for (piece in list){
                    if(!piece.isGone()){
                        // Taking from the front in the same traversal order gives each remaining
                        // tile exactly one shuffled face, and the list is empty when the loop
                        // ends.
                        piece.typeFace = tempTypeFaceList.removeAt(0)
                    }
                }
            }
            tempTypeFaceList.clear()
        }while(getNumOfMoves() < xnumber)
        for (list in pieceList) {
            for (piece in list) {
                if (!piece.isGone()) {
                    // setFaceRegion is deferred until a deal has been accepted, so deals that were
                    // rejected are never shown.
                    piece.setFaceRegion(getFaceReion(piece.typeFace))
                }
            }
        }
    }

    private fun getFaceReion(id: Int): TextureRegion{
        return pieceRgList[id]
    }

    /**
     * Counts tiles that have at least one joinable partner of the same face, not pairs: one
     * joinable pair counts as 2.
     */
    private fun getNumOfMoves():Int{
        var numMoves = 0
        for (list in pieceList) {
            for (piece in list) {
                if (!piece.isGone()) {
                    if (isMoveablePiece(piece)) {
                        numMoves++
                    }
                }
            }
        }
        Gdx.app.log(TAG, "Num of move:" + numMoves)
        return numMoves
    }

    /**
     * Checks selectPiece against every other live tile of the same face and stops at the first one
     * isRouted can join.
     */
    private fun isMoveablePiece(selectPiece: Piece): Boolean{
        for (list in pieceList) {
            for (piece in list) {
                if (!piece.isGone()) {
                    if (piece != selectPiece && piece.typeFace == selectPiece.typeFace) {
                        if (isRouted(piece, selectPiece)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Stops at the first movable tile, so it is cheaper than getNumOfMoves when a move exists.
     */
    private fun remainMoves():Boolean {
        for (list in pieceList) {
            for (piece in list) {
                if (!piece.isGone()) {
                    if (isMoveablePiece(piece)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Dialog offering a reward video. The watch button closes it and calls watchRewardVideo; the
     * cancel button closes it and goes to the normal game over.
     */
    private fun showSaveMeBox(title:String, contentStr:String){
        val saveMeBox = MessageBox("", gameSkin)
        saveMeBox.setUp(title, contentStr, langObject.watchButton, langObject.cancelButton,390.0f, 210.0f,700f, 300f)

        saveMeBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.watchRewardVideo()
            }
        })

        saveMeBox.restartButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOver(langObject.gameOverTitle)
            }
        })
        stage.addActor(saveMeBox)
    }

    /**
     * Setting the state to over stops the clock task, blocks taps and hides the time bar. The
     * dialog shows gameScore, which does not include the current level's unbanked bonus.
     */
    private fun gameOver(overTitle:String){
        AudioManager.instance.play(Constans.SOUND_LOSE)
        currentSate = GameState.over
        val gameOverBox = MessageBox("", gameSkin)

        gameOverBox.setUp(overTitle, langObject.scoreTitle + gameScore, langObject.scoreButton, langObject.restartButton, langObject.hideButton,390.0f, 210.0f,550f, 300f)
        gameOverBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                // The score is posted under Constans.GAME_SCORE_TIME only when the player chooses
                // to leave for the menu.
                mainGame.postScore(Constans.GAME_SCORE_TIME, gameScore)
                mainGame.backMenu()
            }
        })
        gameOverBox.restartButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOverBox.remove()
                restartGame()
            }
        })

        // Hiding only closes the dialog; the state stays over, so the board keeps ignoring taps.
        gameOverBox.hideButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOverBox.remove()
            }
        })
        stage.addActor(gameOverBox)
    }

    /**
     * gameLevel is kept, so a restart replays the same level from a fresh board with the score set
     * back to 0. pieceList is cleared first because setUpNewLevel appends to it.
     */
    private fun restartGame() {
        gameScore = 0
        pieceList.clear()
        firstPiece = null
        setUpNewLevel()
        currentSate = GameState.prelevel
    }

    /**
     * The win state pauses the clock; bonusScore is added to gameScore once, here, and shown in
     * the dialog.
     */
    private fun winGame(){
        AudioManager.instance.play(Constans.SOUND_WIN)
        currentSate = GameState.win
        gameScore += bonusScore
        val winBox = MessageBox("", gameSkin)

        winBox.setUp(langObject.winLevel, langObject.bonusTitle + bonusScore, langObject.nextButton, 390.0f, 210.0f, 550f, 300f)
        winBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                winBox.remove()
                // nextLevel clears and rebuilds the board and shows the title screen before the
                // interstitial is requested.
                nextLevel()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.showInterstitial()
            }
        })
        stage.addActor(winBox)
    }

    /**
     * The board is rebuilt with gameLevel already incremented, so the first match afterwards picks
     * the next move effect. The score carries over.
     */
    private fun nextLevel(){
        pieceList.clear()
        gameLevel++
        setUpNewLevel()
        currentSate = GameState.prelevel
    }

    /**
     * Four copies of each face id 0..35, 144 in all, shuffled. This fills the 144 interior cells
     * exactly, so every face can be cleared in pairs.
     */
    private fun generateType(): ArrayList<Int> {
        val faceList = ArrayList<Int>()
        for (i in 0 until 36){
            for(count in 1 .. 4){
                faceList.add(i)
            }
        }
        Collections.shuffle(faceList)
        return faceList
    }

    private fun clearScreen() {
        Gdx.gl.glClearColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, Color.BLUE.a)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Slides one tile into an empty neighbour. The empty cell takes on the neighbour's face and
     * image, with the neighbour's coordinates passed to doMoving, and the neighbour is set to
     * DIE_STATE, which makes it the new gap.
     */
    private fun swap2Piece(blankPiece: Piece, arrivePiece: Piece){
        blankPiece.doMoving(arrivePiece.getCoordX(), arrivePiece.getCoordY(), arrivePiece.typeFace, getFaceReion(arrivePiece.typeFace))
        arrivePiece.setState(Constans.DIE_STATE)
    }

    /**
     * Compacts column pX toward the middle rows in three passes; pY only decides which half is
     * processed. A gap in row 5 or lower pulls rows 1..5 toward row 5, and any other gap pulls
     * rows 6..9 toward row 6. Each pass moves a tile by at most one cell, so a tile moves at most
     * three cells.
     */
    private fun checkEffect10WithPiece(pX:Int, pY:Int){
        if(pY < 6){
            for(k in 1 .. 3) {
                for (m in ROW-5 downTo  2) {
                    val currentP = pieceList[pX][m]
                    if (currentP.isGone()) {
                        val replaceP = pieceList[pX][m-1]
                        if (!replaceP.isGone()) {
                            swap2Piece(currentP, replaceP)
                        }
                    }
                }
            }
        }
        else{
            for(k in 1 .. 3) {
                for (m in ROW-4 until ROW-1) {
                    val currentP = pieceList[pX][m]
                    if (currentP.isGone()) {
                        val replaceP = pieceList[pX][m+1]
                        if (!replaceP.isGone()) {
                            swap2Piece(currentP, replaceP)
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the horizontal pull toward the centre of level 9, then the vertical pull of
     * checkEffect10WithPiece for every gap in columns 1..16 and rows 1..8. A column with several
     * gaps is processed once per gap.
     */
    private fun level10MoveEffect(){
        level9MoveEffect()
        for(k in 1 .. COL-1) {
            for (m in 1 until ROW-1 ) {
                val currentP = pieceList[k][m]
                if (currentP.isGone()) {
                    checkEffect10WithPiece(k, m)
                }
            }
        }
    }

    /**
     * Pulls the matched rows toward the centre columns. A piece in columns 1..8 pulls columns 1..8
     * toward column 8; otherwise columns 9..16 move toward column 9. In one pass each tile moves
     * at most one cell, shifting the run beyond a gap by one.
     */
    private fun level9MoveEffect(){
        if(startPieceX < 9){
            for(k in COL-9 downTo  2){
                val currentP = pieceList[k][startPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k-1][startPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in COL-8 until COL-1){
                val currentP = pieceList[k][startPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k+1][startPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }

        if(endPieceX < 9) {
            for (k in COL-9 downTo  2){
                val currentP = pieceList[k][endPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k-1][endPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in COL-8 until COL-1){
                val currentP = pieceList[k][endPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k+1][endPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
    }

    /**
     * Same as level 9 but vertical, on the matched columns. A piece in rows 1..5 pulls rows 1..5
     * toward row 5; otherwise rows 6..9 move toward row 6.
     */
    private fun level8MoveEffect(){
        if(startPieceY < 6){
            for(k in ROW-5 downTo  2){
                val currentP = pieceList[startPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[startPieceX][k-1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in ROW-4 until ROW-1){
                val currentP = pieceList[startPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[startPieceX][k+1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }

        if(endPieceY < 6) {
            for (k in ROW-5 downTo  2){
                val currentP = pieceList[endPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[endPieceX][k-1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in ROW-4 until ROW-1){
                val currentP = pieceList[endPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[endPieceX][k+1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
    }

    /**
     * Pushes the matched rows away from the centre. A piece in column 10 or higher makes columns
     * 9..16 move toward column 16; otherwise columns 1..9 move toward column 1.
     */
    private fun level7MoveEffect(){
        if(startPieceX >= 10){
            for(k in COL-1 downTo  10){
                val currentP = pieceList[k][startPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k-1][startPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in 1 until COL-8){
                val currentP = pieceList[k][startPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k+1][startPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }

        if(endPieceX >= 10) {
            for (k in COL-1 downTo  10){
                val currentP = pieceList[k][endPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k-1][endPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in 1 until COL-8){
                val currentP = pieceList[k][endPieceY]
                if(currentP.isGone()){
                    val replaceP = pieceList[k+1][endPieceY]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
    }

    /**
     * Vertical counterpart of level 7 on the matched columns. A piece in row 6 or higher makes
     * rows 5..9 move toward row 9; otherwise rows 1..5 move toward row 1.
     */
    private fun level6MoveEffect(){
        if(startPieceY >= 6){
            for(k in ROW-1 downTo  6){
                val currentP = pieceList[startPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[startPieceX][k-1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in 1 until ROW-5){
                val currentP = pieceList[startPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[startPieceX][k+1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }

        if(endPieceY >= 6) {
            for (k in ROW-1 downTo  6){
                val currentP = pieceList[endPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[endPieceX][k-1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
        else{
            for(k in 1 until ROW-5){
                val currentP = pieceList[endPieceX][k]
                if(currentP.isGone()){
                    val replaceP = pieceList[endPieceX][k+1]
                    if(!replaceP.isGone()) {
                        swap2Piece(currentP, replaceP)
                    }
                }
            }
        }
    }

    /**
     * Shifts the tiles of both matched rows toward column 16. The descending scan moves each tile
     * at most one cell per call.
     */
    private fun level5MoveEffect(){
        for(k in COL-1 downTo 1){
            val currentP = pieceList[k][startPieceY]
            if(currentP.isGone()){
                val replaceP = pieceList[k-1][startPieceY]
                if(!replaceP.isGone()) {
                    swap2Piece(currentP, replaceP)
                }
            }
        }

        for(k in COL-1 downTo 1){
            val currentP = pieceList[k][endPieceY]
            if(currentP.isGone()){
                val replaceP = pieceList[k-1][endPieceY]
                if(!replaceP.isGone()) {
                    swap2Piece(currentP, replaceP)
                }
            }
        }
    }

    /**
     * Shifts the tiles of both matched rows toward column 1, one cell at most per tile.
     */
    private fun level4MoveEffect(){
        for(k in 1 until COL){
            val currentP = pieceList[k][startPieceY]
            if(currentP.isGone()){
                val replaceP = pieceList[k+1][startPieceY]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }

        for(k in 1 until COL){
            val currentP = pieceList[k][endPieceY]
            if(currentP.isGone()){
                val replaceP = pieceList[k+1][endPieceY]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }
    }

    /**
     * Shifts the tiles of both matched columns toward row 9, one cell at most per tile.
     */
    private fun level3MoveEffect(){
        for(k in ROW-1 downTo 1){
            val currentP = pieceList[startPieceX][k]
            if(currentP.isGone()){
                val replaceP = pieceList[startPieceX][k-1]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }

        for(k in ROW-1 downTo 1){
            val currentP = pieceList[endPieceX][k]
            if(currentP.isGone()){
                val replaceP = pieceList[endPieceX][k-1]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }
    }

    /**
     * Shifts the tiles of both matched columns toward row 1. The ascending scan means a tile that
     * has just moved is not moved again in this pass.
     */
    private fun level2MoveEffect(){
        for(k in 1 until ROW-1){
            val currentP = pieceList[startPieceX][k]
            if(currentP.isGone()){
                val replaceP = pieceList[startPieceX][k+1]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }

        for(k in 1 until ROW-1){
            val currentP = pieceList[endPieceX][k]
            if(currentP.isGone()){
                val replaceP = pieceList[endPieceX][k+1]
                if(!replaceP.isGone()){
                    swap2Piece(currentP, replaceP)
                }
            }
        }
    }

    /**
     * The bar height is the remaining fraction of Constans.LEVEL_TIME_RUSH times 400. For example,
     * a quarter of the time left draws a bar 100 units tall over the white 400-unit background.
     */
    private fun drawTimeShape(){
        val progress = gameTimeCount * 1f/Constans.LEVEL_TIME_RUSH

        timeShapeBG.projectionMatrix = camera.projection
        timeShapeBG.transformMatrix = camera.view
        timeShapeBG.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeBG.color = Color.WHITE
        timeShapeBG.rect(1200f, 120f, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT)
        timeShapeBG.end()

        timeShapeGreen.projectionMatrix = camera.projection
        timeShapeGreen.transformMatrix = camera.view
        timeShapeGreen.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeGreen.color = timebarColor
        timeShapeGreen.rect(1200f, 120f, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT*progress)
        timeShapeGreen.end()
    }

    /**
     * The screen is cleared before the stage acts and draws, so each frame starts from the blue
     * clear colour.
     */
    override fun render(delta: Float) {
        super.render(delta)
        clearScreen()
        stage.act(delta)
        draw(delta)
    }

    // The clock stops when the game leaves this screen; show() schedules it again.
    override fun hide() {
        super.hide()
        clockTask.cancel()
    }

    /**
     * Only the stage and the shape renderers are freed here; the atlas, skin and fonts belong to
     * mainGame.
     */
    override fun dispose() {
        super.dispose()
        stage.dispose()
        shapeLines.forEach { it.dispose() }
        timeShapeBG.dispose()
        timeShapeGreen.dispose()
    }

    /**
     * Drawing order is background, then the level title or the tiles and score, then the time bar
     * and path, then the stage, so dialogs appear above everything.
     */
    private fun draw(delta: Float){
        batch.projectionMatrix.set(camera.projection)
        batch.transformMatrix.set(camera.view)
        batch.begin()
        batch.draw(backgroundRg, 0f, 0f, 1280f, 720f)
        if(currentSate == GameState.prelevel){
            batch.draw(levelTitleRg, 540f, 360f)
            numberFont.draw(batch, gameLevel.toString(), 720f, 430f)
        }
        else {
            for (list in pieceList) {
                for (piece in list) {
                    piece.draw(batch, delta)
                }
            }

            letterFont.draw(batch, "Level", 1170f, 700f)
            letterFont.draw(batch, gameLevel.toString(), 1180f, 660f)
            letterFont.draw(batch, "Score:", 1170f, 620f)
            letterFont.draw(batch, gameScore.toString(), 1180f, 580f)

            batch.draw(shuffleIcon, 1180f, 30f)

        }
        batch.end()
        // No time bar is drawn during the title screen or after a game over.
        if(currentSate != GameState.prelevel && currentSate != GameState.over) {
            drawTimeShape()
        }
        // The path is drawn only while in the line state; the state ends after 0.15 s of
        // accumulated frame time, measured independently of the Timer clock.
        if(currentSate == GameState.line){
            drawLine()
            lineTimeCount += delta
            if(lineTimeCount > 0.15f){
                currentSate = GameState.play
                lineTimeCount = 0f
            }
        }
        stage.draw()
    }

    /**
     * Draws maxCount - 1 segments between consecutive cells of lineList, going from the end piece
     * back to the start piece.
     */
    private fun drawLine() {
        // one renderer per segment, so at most shapeLines.size segments are drawn
        for (k in 0 until minOf(maxCount - 1, shapeLines.size)) {
            // A cell centre is 10 + index × size − size / 2. Column 1 gives x = 10 + 72 − 36 = 46,
            // and row 1 gives y = 10 + 78 − 39 = 49.
            val x1 = 10 + lineList[k].x * w - w * 0.5f
            val y1 = 10 + lineList[k].y * h - h * 0.5f

            val x2 = 10 + lineList[k + 1].x * w - w * 0.5f
            val y2 = 10 + lineList[k + 1].y * h - h * 0.5f
            shapeLines[k].projectionMatrix.set(stage.camera.projection)
            shapeLines[k].transformMatrix.set(stage.camera.view)
            shapeLines[k].begin(ShapeRenderer.ShapeType.Line)
            shapeLines[k].color.set(0.1f * k, 1f, 0f, 0f)
            shapeLines[k].line(x1, y1, x2, y2)
            // The width is set before end(), which is when ShapeRenderer flushes, so it applies to
            // this segment.
            Gdx.gl.glLineWidth(10f)
            shapeLines[k].end()
        }
    }
}
