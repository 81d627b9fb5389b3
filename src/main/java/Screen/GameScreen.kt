/*
 * Runs the main board screen of a tile-matching game on libGDX. It builds an 18 by 11 grid whose
 * outer ring is empty and whose inner 16 by 9 cells hold 36 faces four times each. Taps go from
 * the stage listener through touchStage to selectPiece, which accepts two pieces of the same face
 * only when findPath connects them with at most two turns through cells that are not ALIVE_STATE.
 * A match removes both pieces, briefly shows the path, then after a short delay applies the
 * current level's sliding effect and reshuffles or ends the game if no pair can still connect. A
 * one-second Timer task drives the pre-level pause and the countdown, currentSate decides which
 * touches, ticks and drawing happen, and the end-of-game dialogs lead to the next level, a
 * restart, the menu or a reward video. The search shares mutable fields (currentX/currentY,
 * currentPathCount, maxCount, directionList, tempLineList, lineList), so isRouted resets them
 * before every search.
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

import java.util.Collections

class GameScreen(private var mainGame: MainGame) : ScreenAdapter() {
    private val TAG = "TEST ZZZ"
    /**
     * Upper bound on findPath's recursion depth and the size of the direction and point buffers,
     * equal to the 144 inner cells.
     */
    private val MAX_PIECES = 144

    /**
     * COL and ROW are the highest indices, not counts: the grid has 18 columns (x 0..17) and 11
     * rows (y 0..10), and only x 1..16, y 1..9 hold faces, which gives 16 × 9 = 144 cells.
     */
    private val COL = 17
    private val ROW = 10
    /**
     * Must match both the inner cell count and the 36 × 4 faces from generateType, because
     * setUpNewLevel walks faceindex through that list once per inner cell.
     */
    private val TOTAL_PIECE = 144
    /**
     * Board indexed as pieceList[x][y]. Every cell, border included, holds a Piece object, and
     * removed pieces stay in their cells and are recognised through isGone().
     */
    private val pieceList = ArrayList<ArrayList<Piece>>()

    private lateinit var backgroundRg:TextureRegion
    private lateinit var boomRg: TextureRegion
    private lateinit var levelTitleRg:TextureRegion
    private lateinit var ringRg:TextureRegion

    /**
     * The clock turns this red at exactly 60 seconds left, and a new level or a time reward sets
     * it back to green.
     */
    private var timebarColor:Color = Color.GREEN

    /**
     * This is the first piece of a pair that is still waiting for its partner, or null when
     * nothing is picked.
     */
    private var firstPiece:Piece? = null

    /**
     * Controls the whole screen: the clock ticks only in play, touches are ignored in over and
     * prelevel, and the line state shows the matched path until draw returns to play.
     */
    private var currentSate = GameState.prelevel
    private var rewardType:RewardType = RewardType.none

    /**
     * Drops by 2 per match, and reaching 0 schedules winGame.
     */
    private var remainPiece = TOTAL_PIECE

    /**
     * Seconds left, decremented once per second by clockTask only in play state. Whatever remains
     * at a win becomes the bonus.
     */
    private var gameTimeCount = 0

    /**
     * Length of the shortest path found by the current search, counted in cells including both
     * ends. Int.MAX_VALUE means no path was found.
     */
    private var maxCount = Int.MAX_VALUE
    /**
     * Current recursion depth of findPath and the index into directionList and tempLineList. It is
     * back at 0 once the search unwinds.
     */
    private var currentPathCount = 0
    private var pathCount = 0
    /**
     * tempLineList holds the cells of the path being explored. lineList keeps the best complete
     * path, copied over whenever a shorter one reaches the target, and drawLine reads it.
     */
    private var tempLineList: Array<Vector2> = Array(MAX_PIECES){Vector2()}
    private var lineList: Array<Vector2> = Array(MAX_PIECES){Vector2()}

    /**
     * Shuffles left. saveNumOfShuffle records the count at the start of a level so that
     * restartGame can give the same number back.
     */
    private var numOfShuffle = 10
    private var saveNumOfShuffle = 10

    private var gameScore = 0
    private var bonusScore = 0
    private var gameLevel = 1

    /**
     * Once set, outOfShuffle and timeUp no longer offer the reward video, and nothing in this
     * class clears it.
     */
    private var isRewarded = false

    /**
     * Cell the search must reach: isRouted sets it to the start piece, and findPath begins from
     * the end piece.
     */
    private var currentX = 0
    private var currentY = 0

    /**
     * Grid cells of the last matched pair, with the first-picked piece as start. The level move
     * effects slide pieces along the rows or columns of these cells.
     */
    private var startPieceX = 0
    private var startPieceY = 0
    private var endPieceX = 0
    private var endPieceY = 0

    private lateinit var viewport: Viewport
    private lateinit var camera: Camera

    private lateinit var gameSkin: Skin

    private lateinit var numberFont: BitmapFont

    private lateinit var letterFont: BitmapFont

    private lateinit var textureAtlas: TextureAtlas

    private lateinit var shuffleIcon:TextureRegion

    /**
     * One renderer per path segment, so drawLine can draw at most 50 segments.
     */
    private val shapeLines: Array<ShapeRenderer> = Array(50){ShapeRenderer()}

    private lateinit var stage: Stage
    private lateinit var clockTask: Timer.Task
    private lateinit var batch: Batch

    private var timeShapeBG = ShapeRenderer()
    private var timeShapeGreen = ShapeRenderer()

    /**
     * Direction of the step into the cell at each depth of the current search. Index 0 is always
     * none, because isRouted starts findPath at depth 0 with none.
     */
    private lateinit var directionList: Array<Pdirection>

    /**
     * Seconds the level title is shown before play. The clock counts it down and resets it to 2
     * for the next level.
     */
    private var preLevelTime = 2 //sec.
    private val langObject = LangObject.instance

    /**
     * Seconds the matched path has been shown so far. draw ends the line state once this passes
     * 0.15.
     */
    private var lineTimeCount:Float = 0f

    private val PROGRESS_BAR_WIDTH = 40f
    private val PROGRESS_BAR_HEIGHT = 400f

    /**
     * Cell width and height in world units, used by drawLine to turn grid indices into line end
     * points.
     */
    private val w = 72f
    private val h = 78f

    /**
     * Face textures indexed by face number 0..35, filled in show. There is no entry for the border
     * face -1.
     */
    private var pieceRgList = ArrayList<TextureRegion>()

    /**
     * Takes the shared atlas, skin and fonts from mainGame, builds the camera, viewport and stage,
     * creates the first board, wires taps and starts the one-second clock.
     */
    override fun show() {
        super.show()
        textureAtlas = mainGame.textureAtlas
        gameSkin = mainGame.gameSkin

        backgroundRg = textureAtlas.findRegion("background")
        boomRg = textureAtlas.findRegion("boom")
        ringRg = textureAtlas.findRegion("ring")
        levelTitleRg = textureAtlas.findRegion("leveltitle")
        shuffleIcon = textureAtlas.findRegion("shuffleicon")

        val gameFace = mainGame.gameFace

        // Loads 36 regions named by gameFace followed by the index, which matches faces 0..35 from
        // generateType.
        for(x in 0..35){
            pieceRgList.add(textureAtlas.findRegion(gameFace+""+x))
        }

        numberFont = mainGame.assetManager.get(Constans.NUMBER_FONT,BitmapFont::class.java)
        letterFont = mainGame.assetManager.get(Constans.LETTER_FONT,BitmapFont::class.java)

        camera = OrthographicCamera(Constans.VIEWPORT_WIDITH,Constans.VIEWPORT_HEIGHT)
        camera.position.set(0f,0f,0f)
        camera.update()

        viewport = StretchViewport(Constans.VIEWPORT_WIDITH,Constans.VIEWPORT_HEIGHT,camera)

        stage = Stage(viewport)
        batch = stage.batch


        setUpNewLevel()

        // Only touchUp reacts, so a piece is picked when the finger lifts.
        stage.addListener(object:ActorGestureListener(){
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchDown(event, x, y, pointer, button)
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                touchStage(x,y)
            }
        })

        directionList = Array(MAX_PIECES){Pdirection.none}

        // Fires every second after a one-second delay. In play it counts the level time down,
        // turns the bar red at exactly 60 and calls timeUp at 0 or below; timeUp leaves play, so
        // that happens once. In prelevel it counts preLevelTime 2, 1, 0, then resets it and starts
        // play. In every other state, line included, the clock stands still.
        clockTask = Timer.schedule(object: Timer.Task(){
            override fun run() {
                if(currentSate == GameState.play) {
                    gameTimeCount--
                    if(gameTimeCount == 60){
                        timebarColor = Color.RED
                    }
                    if (gameTimeCount <= 0) {
                        timeUp()
                    }
                } else if(currentSate == GameState.prelevel){
                    preLevelTime--
                    if(preLevelTime == 0){
                        preLevelTime = 2
                        currentSate = GameState.play
                    }
                }
            }
        },1f, 1f)

        // Set last, so no tap can reach touchStage and findPath before the board and directionList
        // exist.
        Gdx.input.inputProcessor = stage
    }

    /**
     * Resets the time and bar colour, then fills the grid column by column from a fresh shuffled
     * face list. Columns are appended, which is why restartGame and nextLevel clear pieceList
     * before calling it. faceindex steps 0..143 through the inner cells in x-then-y order.
     */
    private fun setUpNewLevel(){
        gameTimeCount = Constans.LEVEL_TIME
        timebarColor = Color.GREEN
        val wallList = generateType()
        var pX = 0
        var faceindex = 0
        remainPiece = TOTAL_PIECE
        //border cells stay empty, inner cells get a face
        for(x in 0..COL) {

            pieceList.add(ArrayList())
            for(y in 0..ROW) {
                val cell = if(0==x || x==COL||0==y || y==ROW) {
                    Piece(x, y, -1, null,null,null)
                } else {
                    // Face numbers come from the shuffled list, so each of the 36 faces lands on
                    // exactly four inner cells.
                    val piece = Piece(x, y, wallList[faceindex], pieceRgList.get(wallList[faceindex]),ringRg, boomRg)
                    faceindex++
                    piece
                }
                pieceList.get(pX).add(cell)
            }
            pX++
        }
    }

    /**
     * Does nothing in over and prelevel. Otherwise every non-gone piece whose area contains the
     * point gets selected() and is handed to selectPiece. Taps are still taken in line state, so a
     * new pick can start while the path is on screen.
     */
    private fun touchStage(x:Float, y:Float){
        if(currentSate != GameState.over && currentSate != GameState.prelevel){
            pieceList.forEach {
                it.forEach {p -> if(p.isGone() == false){
                    if(p.matchCoordinate(x,y)){
                        p.selected()
                        selectPiece(p)
                    }
                }
                }
            }
        }
    }

    /**
     * Implements the two-tap match. A first tap stores the piece, and tapping the same piece again
     * drops it. A tap on a different face makes the new piece the first one, and a tap on the same
     * face asks isRouted. A routed pair is removed, scores 4 and is shown as a line. Delayed tasks
     * then either win the level after 1 s or, after 0.2 s, apply the level's move effect and check
     * that a move still exists.
     */
    private fun selectPiece(selectP:Piece){
        if(firstPiece == null){
            firstPiece = selectP
            AudioManager.instance.play(Constans.SOUND_TOUCH)
        } else {
            if(firstPiece == selectP){
                AudioManager.instance.play(Constans.SOUND_TOUCH)
                firstPiece = null
            }
            else {
                if (selectP.typeFace != firstPiece!!.typeFace) {
                    AudioManager.instance.play(Constans.SOUND_TOUCH)
                    // The old first piece gets selected() again, the same call touchStage makes on
                    // every tap, before the new piece takes its place.
                    firstPiece!!.selected()
                    firstPiece = selectP
                } else {
                    //check if 2 pieces are routed
                    if(isRouted(firstPiece!!, selectP)) {
                        AudioManager.instance.play(Constans.SOUND_MATCH)
                        // Coordinates are saved before remove(), for the move effect that runs
                        // later from the timer.
                        startPieceX = firstPiece!!.getCoordX()
                        startPieceY = firstPiece!!.getCoordY()
                        endPieceX = selectP.getCoordX()
                        endPieceY = selectP.getCoordY()

                        firstPiece!!.remove()
                        selectP.remove()
                        firstPiece = null

                        // The line state makes draw show lineList for about 0.15 s and pauses the
                        // clock meanwhile, since the clock only ticks in play.
                        currentSate = GameState.line
                        remainPiece -= 2
                        gameScore += 4

                        if (remainPiece == 0) {
                            //win
                            Timer.instance().scheduleTask(object:Timer.Task(){
                                override fun run() {
                                    winGame()
                                }

                            }, 1f)
                        } else{
                            //check remain available move
                            Timer.instance().scheduleTask(object: Timer.Task(){
                                override fun run() {
                                    // Levels 2 to 10 each slide pieces into the gaps left by the
                                    // pair, while level 1 and any level above 10 leave the board
                                    // as it is. The move check comes after the slide because the
                                    // slide changes which pairs can connect.
                                    when(gameLevel){
                                        2 ->{
                                           level2MoveEffect()
                                        }
                                        3->{
                                            level3MoveEffect()
                                        }
                                        4->{
                                            level4MoveEffect()
                                        }
                                        5->{
                                            level5MoveEffect()
                                        }
                                        6->{
                                            level6MoveEffect()
                                        }
                                        7->{
                                            level7MoveEffect()
                                        }
                                        8->{
                                            level8MoveEffect()
                                        }
                                        9->{
                                            level9MoveEffect()
                                        }
                                        10->{
                                            level10MoveEffect()
                                        }
                                    }

                                    if(remainMoves()){
                                        Gdx.app.log(TAG, "Still moving!!")
                                    } else {
                                        // With no connectable pair left, a shuffle is spent if one
                                        // remains. Otherwise the game ends or offers the reward.
                                        if(numOfShuffle > 0){
                                            shuffleBoard()
                                        } else {
                                            outOfShuffle()
                                        }
                                    }
                                }
                            },.2f)

                        }
                    } else {
                        System.out.println("not found........")
                        AudioManager.instance.play(Constans.SOUND_WRONG)
                        // Both pieces get selected() again and the pick is cleared.
                        firstPiece!!.selected()
                        selectP.selected()
                        firstPiece = null
                    }
                }
            }
        }
    }

    /**
     * Asks whether two pieces can be joined by a path with at most two turns. Both ends are set to
     * REMOVE_STATE so the search may step onto them, since findPath stops at ALIVE_STATE cells.
     * The search runs backwards from endP to startP, and afterwards both ends are set back to
     * ALIVE_STATE; callers pass only pieces that are not gone. As a side effect, the shortest path
     * found is left in lineList and maxCount.
     */
    private fun isRouted(startP:Piece, endP:Piece):Boolean{
        //find path from the start piece to the end piece
        startP.setState(Constans.REMOVE_STATE)
        endP.setState(Constans.REMOVE_STATE)

        currentX = startP.getCoordX()
        currentY = startP.getCoordY()
        maxCount = Int.MAX_VALUE
        pathCount = 0
        findPath(endP.getCoordX(),endP.getCoordY(),Pdirection.none)

        startP.setState(Constans.ALIVE_STATE)
        endP.setState(Constans.ALIVE_STATE)

        return maxCount!=Int.MAX_VALUE
    }

    /**
     * Depth-first search from (dx, dy) toward (currentX, currentY). A cell is rejected if it is
     * outside the grid, in ALIVE_STATE, past depth 143, or if stepping into it would make a third
     * turn. Each accepted cell is recorded, marked and explored in all four directions, then set
     * to REMOVE_STATE on the way back. Reaching the target with fewer cells than maxCount copies
     * the current path into lineList.
     */
    private fun findPath(dx:Int, dy:Int, direct:Pdirection){
        if(dx in 0..COL) {
            if (dy in 0..ROW) {
                if(pieceList[dx][dy].getState() == Constans.ALIVE_STATE){
                    return
                }
                if(currentPathCount > MAX_PIECES-1){
                    return
                }
                // The direction is stored before counting, so countTurn sees the step into this
                // cell. Entries past this depth may be stale but are never read.
                directionList[currentPathCount] = direct
                val turns = countTurn(directionList, currentPathCount+1)
                if(turns > 2)return
                // A new Vector2 per step means that paths already copied into lineList keep their
                // own points when tempLineList is overwritten.
                tempLineList[currentPathCount] = Vector2(dx.toFloat(), dy.toFloat())
                currentPathCount++
                pieceList[dx][dy].setState(Constans.MARKED_STATE)
                // Example: if the start piece sits just left of the end piece, the first call
                // enters the end cell and the left branch reaches the start. maxCount becomes 2,
                // with lineList holding the end cell then the start cell.
                if(dx == currentX && dy == currentY){
                    if (currentPathCount < maxCount) {
                        maxCount = currentPathCount
                        for(x in 0..maxCount-1)
                        lineList[x] = tempLineList[x]
                    }
                } else {
                    // left and right change x, while up and down change y by +1 and -1.
                    findPath(dx-1,dy, Pdirection.left)
                    findPath(dx+1, dy, Pdirection.right)
                    findPath(dx, dy+1, Pdirection.up)
                    findPath(dx,dy-1, Pdirection.down)
                }
                currentPathCount--
                pieceList[dx][dy].setState(Constans.REMOVE_STATE)
            }
        }
    }

    /**
     * Counts direction changes among entries 1..pCount-1, skipping entry 0, which is the none of
     * the first cell. Example: [none, left, left, up, up, right] with pCount 6 gives 2 turns (left
     * to up, up to right). One more change would make 3, and findPath drops that branch. For a
     * pCount of 2 or less the loop is empty and the result is 0.
     */
    private fun  countTurn(list: Array<Pdirection>, pCount:Int):Int{
        var count = 0
       for(i in 2..pCount-1){
           if(list[i-1]!=list[i])count+=1
       }
        return count
    }

    /**
     * Minimum number of movable pieces a shuffle must leave: 1 below 5 pieces, 3 from 5 to 19, and
     * 5 from 20 up. Example: 12 pieces left gives 3.
     */
    private fun calcualeRemainMove():Int{
        if(remainPiece < 5)return 1
        if(remainPiece >= 5 && remainPiece < 20)return 3
        return 5
    }

    /**
     * Spends one shuffle, then deals the faces of the remaining pieces back out among their cells
     * until getNumOfMoves reaches the target from calcualeRemainMove. Faces are collected and
     * written back in the same grid order, so every piece keeps its cell and only its face number
     * changes. Textures are updated once, after the final deal. Each attempt runs a path search
     * for every same-face pair, so many failed deals cost many searches.
     */
    private fun shuffleBoard(){
        numOfShuffle--
        AudioManager.instance.play(Constans.SOUND_SHUFFLE)
        val xnumber = calcualeRemainMove()

        val tempTypeFaceList = ArrayList<Int>()
        do {
            Gdx.app.log(TAG, "do shuffle!!!")
            for (list in pieceList) {
                for (p in list) {

                    if (!p.isGone()) {
                        tempTypeFaceList.add(p.typeFace)
                    }
                }
            }
            tempTypeFaceList.forEach{
                print("*$it")
            }
            Collections.shuffle(tempTypeFaceList)
            println("\n")
            tempTypeFaceList.forEach{
                print("*$it")
            }
            for (list in pieceList) {
                for (p in list) {
                    if (!p.isGone()) {
                        // removeAt(0) hands out the shuffled faces in order. The list has exactly
                        // one entry per non-gone piece, so it is empty after the pass.
                        p.typeFace = tempTypeFaceList.removeAt(0)
                    }
                }
            }
            tempTypeFaceList.clear()
        } while(getNumOfMoves()<xnumber)
        for (list in pieceList) {
            for (p in list) {
                if (!p.isGone()) {
                    p.setFaceRegion(getFaceReion(p.typeFace))
                }
            }
        }
    }

    /**
     * Assumes id is a real face 0..35; the border face -1 has no region.
     */
    private fun getFaceReion(id:Int):TextureRegion{
        return pieceRgList.get(id)
    }

    /**
     * Counts pieces that can reach at least one other piece of the same face, not pairs, so one
     * connectable pair counts as 2. With fewer than 5 pieces left, the shuffle target of 1 is
     * therefore met by any single pair.
     */
    private fun getNumOfMoves():Int{
        var numMoves = 0
        for(list in pieceList){
            for(p in list){
                if(!p.isGone()){
                    if(isMoveablePiece(p)){
                        numMoves++
                    }
                }
            }
        }
        Gdx.app.log(TAG, "Num of move:$numMoves")
        return numMoves
    }

    /**
     * Returns true as soon as any other non-gone piece with the same face passes isRouted, and
     * stops at the first hit.
     */
    private fun isMoveablePiece(selectPiece:Piece):Boolean{
        for(list in pieceList){
            for(p in list){
                if(!p.isGone() && p!=selectPiece){
                    if(p.typeFace == selectPiece.typeFace){
                        if(isRouted(p, selectPiece))return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Runs the same test as getNumOfMoves, but returns at the first movable piece instead of
     * counting all of them.
     */
    private fun remainMoves():Boolean{
        for(list in pieceList){
            for(p in list){
                if(!p.isGone()){
                    if(isMoveablePiece(p)){
                        return true
                    }
                }
            }
        }
        return false
    }

    /////////////////////////////////////////
    //Reward functions
    ////////////////////////////////////////
    fun rewardPlayer(){
        // Called when the reward video pays out. It marks the reward as used and resumes play. A
        // time reward sets 90 seconds and a green bar, and any other reward type grants exactly
        // one shuffle and spends it at once.
        isRewarded = true
        currentSate = GameState.play
        if(rewardType == RewardType.time){
            gameTimeCount = 90
            timebarColor = Color.GREEN
        } else {
            numOfShuffle = 1
            shuffleBoard()
        }
    }

    /**
     * Ends the game when the reward video did not pay out.
     */
    fun rewardFailed(){
        gameOver("Reward missed!")
    }

    /**
     * Offers the reward video. menuButton starts the video through mainGame and leaves the outcome
     * to rewardPlayer or rewardFailed, while restartButton declines and goes straight to gameOver.
     * Either way, the box removes itself first.
     */
    private fun showSaveMeBox(title:String, contentStr:String){

        val saveMeBox = MessageBox("", gameSkin)
        saveMeBox.setUp(title, contentStr,langObject.watchButton, langObject.cancelButton,290f, 210f, 700f,300f)
        saveMeBox.menuButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)

                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.watchRewardVideo()

            }
        })

        saveMeBox.restartButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)

                saveMeBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOver("GAME OVER")
            }
        })
        stage.addActor(saveMeBox)
    }

    /**
     * Freezes the game in over state. If a video is loaded and the reward is unused, it offers the
     * shuffle reward; otherwise it shows game over after a 1 s delay.
     */
    private fun outOfShuffle(){
        currentSate = GameState.over
        if(mainGame.isRewardVideoLoaded() && isRewarded == false) {
            rewardType = RewardType.shuffle
            showSaveMeBox(langObject.outOfMoves, langObject.watchVideoAd)
        } else {
            Timer.instance().scheduleTask(object: Timer.Task(){
                override fun run() {
                    gameOver(langObject.outOfMoves)
                }
            },1f)
        }
    }

    /**
     * Works like outOfShuffle but for the clock, except that game over is shown at once.
     */
    private fun timeUp(){
        currentSate = GameState.over
        if(mainGame.isRewardVideoLoaded() && isRewarded == false) {
            rewardType = RewardType.time
            showSaveMeBox(langObject.timeUp, langObject.watchVideoAd)
        } else {
            gameOver(langObject.timeUp)
        }
    }

    /**
     * Plays the lose sound and shows the score with three choices: post the score and return to
     * the menu, restart the current level, or just close the box. Closing it leaves the screen in
     * over state, where taps are ignored.
     */
    private fun gameOver(overTitle:String){
        AudioManager.instance.play(Constans.SOUND_LOSE)
        currentSate = GameState.over
        val gameOverBox = MessageBox("", gameSkin)
        gameOverBox.setUp(overTitle,langObject.scoreTitle+gameScore, langObject.scoreButton, langObject.restartButton, langObject.hideButton,340f, 210f, 600f,300f)
        gameOverBox.menuButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.postScore(Constans.GAME_SCORE_CLASSIC, gameScore)
                mainGame.backMenu()
            }
        })

        gameOverBox.restartButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOverBox.remove()
                restartGame()
            }
        })

        gameOverBox.hideButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                gameOverBox.remove()
            }
        })

        stage.addActor(gameOverBox)
    }

    /**
     * Replays the same level: gameLevel is kept, the score goes to 0, and the shuffle count
     * returns to the value saved at the level start. pieceList is cleared first because
     * setUpNewLevel appends columns.
     */
    private fun restartGame(){
        gameScore = 0
        numOfShuffle = saveNumOfShuffle
        pieceList.clear()
        firstPiece = null
        setUpNewLevel()
        currentSate = GameState.prelevel
    }

    /**
     * Adds 5 points per remaining second; for example, 100 seconds left gives a 500 bonus. The
     * next button removes the box, advances the level and asks mainGame for an interstitial.
     */
    private fun winGame(){
        AudioManager.instance.play(Constans.SOUND_WIN)
        currentSate = GameState.win
        bonusScore = gameTimeCount * 5
        gameScore += bonusScore
        val winBox = MessageBox("", gameSkin)
        winBox.setUp(langObject.winLevel,langObject.bonusTitle+bonusScore,langObject.nextButton,340f, 210f, 600f,300f)
        winBox.menuButton.addListener(object: ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)

                winBox.remove()
                //next level!!
                nextLevel()

                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.showInterstitial()
            }
        })
        stage.addActor(winBox)
    }

    /**
     * Saves the shuffle count before building the board, so a later restart of this level gives
     * back what the player carried in. Shuffles are not refilled between levels.
     */
    private fun nextLevel(){
        pieceList.clear()
        saveNumOfShuffle = numOfShuffle
        gameLevel += 1
        setUpNewLevel()
        currentSate = GameState.prelevel
    }

    //generate 4pcs of the same face
    private fun generateType():ArrayList<Int>{
        val pList = ArrayList<Int>()
        for(t in 0..35){
            for(x in 1..4){
                pList.add(t)
            }
        }
        // Shuffled once here and then read in order by setUpNewLevel, which gives a random layout
        // with each face exactly four times.
        Collections.shuffle(pList)
        return pList
    }

    /**
     * Fills the frame with blue before the background and board are drawn over it.
     */
    private fun clearScreen(){
        Gdx.gl.glClearColor(Color.BLUE.r,Color.BLUE.g,Color.BLUE.b,Color.BLUE.a)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Moves arrivePiece into the empty blankPiece. The empty cell takes the neighbour's face and
     * texture through doMoving, which is given the neighbour's coordinates, and the neighbour is
     * set to DIE_STATE. The Piece objects never change cells; only their faces and states do.
     */
    private fun swap2Piece(blankPiece:Piece, arrivePiece:Piece) {
        blankPiece.doMoving(arrivePiece.getCoordX(), arrivePiece.getCoordY(), arrivePiece.typeFace, getFaceReion(arrivePiece.typeFace))
        arrivePiece.setState(Constans.DIE_STATE)
    }

    /**
     * Column slide for column pX, run three times. If pY is below 6, rows 5 down to 2 pull from
     * the row below, packing pieces toward row 5; otherwise rows 6..8 pull from the row above,
     * packing toward row 6. If a DIE_STATE piece reports isGone(), one pass closes one gap, so
     * three passes close up to three gaps in a half column.
     */
    private fun checkEffect10WithPiece(pX:Int, pY:Int){
        if(pY<6) {
            for(z in 1..3) {
                for (l in 5 downTo 2) {
                    val pCurrent = pieceList[pX][l]
                    if (pCurrent.isGone()) {
                        val pNearBy = pieceList[pX][l - 1]
                        if (!pNearBy.isGone()) {
                            swap2Piece(pCurrent, pNearBy)
                        }
                    }
                }
            }
        }
        else {
            for(z in 1..3) {
                for (l in 6..8) {
                    val pCurrent = pieceList[pX][l]
                    if (pCurrent.isGone()) {
                        val pNearBy = pieceList[pX][l + 1]
                        if (!pNearBy.isGone()) {
                            swap2Piece(pCurrent, pNearBy)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the level-9 row slide, then the column slide of checkEffect10WithPiece on every column
     * that has a gone cell in rows 1..8, so the board packs toward the centre in both directions.
     * A column is processed once per gone cell in it.
     */
    private fun level10MoveEffect(){
        level9MoveEffect()
        for(x in 1..COL-1){
            for(y in 1..ROW-2){
                if(pieceList[x][y].isGone()){
                    checkEffect10WithPiece(x, y)
                }
            }
        }
    }

    /**
     * Slides the rows of both removed pieces toward the middle. For x below 9, columns 8 down to 2
     * pull from x-1, packing toward column 8. Otherwise columns 9..15 pull from x+1, packing
     * toward column 9. Columns 1 and 16 only give pieces and are never refilled.
     */
    private fun level9MoveEffect(){
        if(startPieceX < 9){
            for(l in 8 downTo 2){
                val pCurrent = pieceList[l][startPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l - 1][startPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 9..COL-2){
                val pCurrent = pieceList[l][startPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l + 1][startPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }

        if(endPieceX < 9){
            for(l in 8 downTo 2){
                val pCurrent = pieceList[l][endPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l - 1][endPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 9..COL-2){
                val pCurrent = pieceList[l][endPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l + 1][endPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
    }

    //from 6...8
    private fun level8MoveEffect(){
        // Slides the columns of both removed pieces toward the middle rows: y below 6 packs toward
        // row 5, and y from 6 up packs toward row 6.
        if(startPieceY <6){
            for(l in 5 downTo 2){
                val pCurrent = pieceList[startPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[startPieceX][l - 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 6..8){
                val pCurrent = pieceList[startPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[startPieceX][l + 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }

        if(endPieceY <6){
            for(l in 5 downTo 2){
                val pCurrent = pieceList[endPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[endPieceX][l - 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 6..8){
                val pCurrent = pieceList[endPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[endPieceX][l + 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
    }

    /**
     * Slides the rows of both removed pieces outward. From column 10 up, pieces pack toward column
     * 16, pulling from x-1 down to column 9. Lower columns pack toward column 1, pulling from x+1
     * up to column 9.
     */
    private fun level7MoveEffect(){
        if(startPieceX >= 10){
            for(l in 16 downTo 10){
                val pCurrent = pieceList[l][startPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l - 1][startPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 1..8){
                val pCurrent = pieceList[l][startPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l + 1][startPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }

        if(endPieceX >= 10){
            for(l in 16 downTo 10){
                val pCurrent = pieceList[l][endPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l - 1][endPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 1..8){
                val pCurrent = pieceList[l][endPieceY]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[l + 1][endPieceY]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
    }

    /**
     * Slides the columns of both removed pieces outward. From row 6 up, pieces pack toward row 9,
     * pulling from down to row 5. Lower rows pack toward row 1, pulling from up to row 5.
     */
    private fun level6MoveEffect(){
        if(startPieceY >= 6){
            for(l in 9 downTo 6){
                val pCurrent = pieceList[startPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[startPieceX][l - 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 1..4){
                val pCurrent = pieceList[startPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[startPieceX][l + 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }

        if(endPieceY >= 6){
            for(l in 9 downTo 6){
                val pCurrent = pieceList[endPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[endPieceX][l - 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
        else {
            for(l in 1..4){
                val pCurrent = pieceList[endPieceX][l]
                if(pCurrent.isGone()) {
                    val pNearBy = pieceList[endPieceX][l + 1]
                    if (!pNearBy.isGone()) {
                        swap2Piece(pCurrent, pNearBy)
                    }
                }
            }
        }
    }

    /**
     * Slides the whole rows of both removed pieces toward column 16. The step at x 1 reads the
     * border cell in column 0.
     */
    private fun level5MoveEffect(){
        //start
        for(l in COL-1 downTo 1){
            val pCurrent = pieceList[l][startPieceY]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[l - 1][startPieceY]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
        for(l in COL-1 downTo 1){
            val pCurrent = pieceList[l][endPieceY]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[l - 1][endPieceY]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
    }

    /**
     * Slides the whole rows of both removed pieces toward column 1. The last step reads the border
     * cell in column 17.
     */
    private fun level4MoveEffect(){
        //row
        //start
        for(l in 1..COL-1){
            val pCurrent = pieceList[l][startPieceY]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[l + 1][startPieceY]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
        for(l in 1..COL-1){
            val pCurrent = pieceList[l][endPieceY]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[l+1][endPieceY]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
    }

    /**
     * Slides the whole columns of both removed pieces toward row 9. The last step reads the border
     * cell in row 0.
     */
    private fun level3MoveEffect(){
        //start
        for(l in ROW-1 downTo 1){
            val pCurrent = pieceList[startPieceX][l]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[startPieceX][l - 1]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
        for(l in ROW-1 downTo 1){
            val pCurrent = pieceList[endPieceX][l]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[endPieceX][l - 1]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
    }

    /**
     * Slides the columns of both removed pieces toward row 1, pulling from y+1 up to row 9. Row 9
     * itself is never refilled.
     */
    private fun level2MoveEffect(){
        //start
        for(l in 1..ROW-2){
            val pCurrent = pieceList[startPieceX][l]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[startPieceX][l + 1]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
        for(l in 1..ROW-2){
            val pCurrent = pieceList[endPieceX][l]
            if(pCurrent.isGone()) {
                val pNearBy = pieceList[endPieceX][l+1]
                if (!pNearBy.isGone()) {
                    swap2Piece(pCurrent, pNearBy)
                }
            }
        }
    }

    /**
     * Draws a white 40×400 bar at (1200, 120), then the timebarColor part scaled by the time left
     * over LEVEL_TIME. Example: half the level time left gives a 200-unit fill.
     */
    private fun drawTimeShape(){
        val progress = gameTimeCount*1f/Constans.LEVEL_TIME
        timeShapeBG.projectionMatrix = camera.projection
        timeShapeBG.transformMatrix = camera.view
        timeShapeBG.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeBG.color = Color.WHITE
        timeShapeBG.rect(1200f,120f, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT)
        timeShapeBG.end()

        timeShapeGreen.projectionMatrix = camera.projection
        timeShapeGreen.transformMatrix = camera.view
        timeShapeGreen.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeGreen.color = timebarColor
        timeShapeGreen.rect(1200f,120f, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT*progress)
        timeShapeGreen.end()

    }

    /**
     * Clears the frame, advances the stage actors, then draws the board, HUD and stage in that
     * order.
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
     * Frees the stage and every shape renderer this class creates. The atlas and fonts come from
     * mainGame and are not disposed here.
     */
    override fun dispose() {
        super.dispose()
        stage.dispose()
        shapeLines.forEach { it.dispose() }
        timeShapeBG.dispose()
        timeShapeGreen.dispose()
    }

    /**
     * Draws the background, then either the level title (prelevel) or the pieces and HUD, in one
     * batch pass. The time bar and path lines come after batch.end() because each ShapeRenderer
     * has its own begin/end. The stage is drawn last, so message boxes cover the board.
     */
    private fun draw(delta:Float){
        batch.projectionMatrix.set(camera.projection)
        batch.transformMatrix.set(camera.view)
        batch.begin()

        batch.draw(backgroundRg, 0f,0f,1280f,720f)

        if(currentSate == GameState.prelevel){
            batch.draw(levelTitleRg, 540f,360f)
            numberFont.draw(batch, ""+gameLevel, 720f,430f)
        }
        else {

            pieceList.forEach { it.forEach { it.draw(batch,delta) } }

            letterFont.draw(batch,"Level", 1170f, 700f)
            letterFont.draw(batch,""+gameLevel, 1180f, 660f)

            letterFont.draw(batch,"Score:", 1170f, 620f)
            letterFont.draw(batch,""+gameScore, 1180f, 580f)
            batch.draw(shuffleIcon,1180f, 30f)
            letterFont.draw(batch,""+numOfShuffle, 1180f, 50f)
        }

        batch.end()

        // The bar is shown in play, line, win and pause.
        if (currentSate !=GameState.prelevel && currentSate != GameState.over) {
            drawTimeShape()
        }

        if(currentSate == GameState.line){
            drawLine()
            lineTimeCount += delta
            // Ends the line state after about 0.15 s of frames, and the clock resumes once the
            // state is play again.
            if(lineTimeCount>0.15f){
                currentSate = GameState.play
                lineTimeCount =0f
            }
        }
        stage.draw()
    }

    /**
     * Draws lineList as one segment per pair of neighbouring cells, from the end piece's cell to
     * the start piece's cell. Grid indices map to world units as 10 + i·w − w/2 for x, and the
     * same with h for y. Example: cell (1, 1) maps to (46, 49). The red component grows by 0.1 per
     * segment, and green stays at 1.
     */
    private fun drawLine(){

        // at most one segment per available line renderer
        for(i in 0..minOf(maxCount-2, shapeLines.size-1)){
            val sX = 10+((lineList[i].x)*w-w*0.5f)
            val sY = 10+((lineList[i].y)*h-h*0.5f)
            val eX = 10+((lineList[i+1].x)*w-w*0.5f)
            val eY = 10+((lineList[i+1].y)*h-h*0.5f)
            shapeLines[i].projectionMatrix.set(stage.camera.projection)
            shapeLines[i].transformMatrix.set(stage.camera.view)
            shapeLines[i].begin(ShapeRenderer.ShapeType.Line)
            shapeLines[i].color.set(0.1f*i, 1f, 0f, 0f)
            shapeLines[i].line(sX, sY, eX, eY)
            Gdx.gl.glLineWidth(10f)
            shapeLines[i].end()
        }
    }

    /**
     * Direction of the step into a cell during findPath, with none marking the first cell. up
     * means y+1 and down means y-1.
     */
    enum class Pdirection{
        left,
        right,
        up,
        down,
        none
    }

    /**
     * In win and pause, taps are still handled, but the clock does not tick.
     */
    private enum class GameState{
        line,
        play,
        pause,
        prelevel,
        win,
        over
    }

    /**
     * Set when the save-me box opens and read by rewardPlayer. none is only the starting value.
     */
    private enum class RewardType{
        time,
        shuffle,
        none
    }
}
