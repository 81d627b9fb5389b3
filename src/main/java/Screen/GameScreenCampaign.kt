/*
 * Runs one campaign play screen of a tile-matching game on a 16 by 9 board surrounded by a ring of
 * faceless cells. Two pieces with the same face are removed when findPath finds a route between
 * them through cells that are not ALIVE_STATE, with at most two turns. A touch goes from the stage
 * listener to touchStage and then selectPiece. A match removes both pieces and shows the route
 * briefly in the line state; after a short delay the level's shifting effect runs and the board is
 * checked for moves, with a shuffle or an end of game when none remain. A once-per-second Timer
 * task drives the title pause and the countdown, render draws everything from the shared fields,
 * and clearing a board moves through four sub-levels per level up to level 10.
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

/**
 * level, sub and score seed gameLevel, subLevel, gameScore and also saveScore, so a restart of the
 * first board returns to the score the screen was opened with.
 */
class GameScreenCampaign(private var mainGame: MainGame, level:Int, sub:Int, score:Int ): ScreenAdapter() {
    private val TAG = "TEST ZZZ"
    private lateinit var batch: Batch
    private lateinit var camera: Camera
    private lateinit var viewport: Viewport
    private lateinit var stage: Stage
    private lateinit var clockTask: Timer.Task
    private lateinit var textureAtlas: TextureAtlas
    private lateinit var gameSkin: Skin
    /**
     * 144 is both the interior cell count (16 columns by 9 rows) and the face list size (36 faces
     * times 4 copies in generateType); it also caps how deep findPath may go.
     */
    private val MAX_PIECES = 144
    /**
     * COL and ROW are the highest indices, not counts: the grid has 18 columns (0..17) and 11 rows
     * (0..10), and index 0 and the maximum form the border ring.
     */
    private val COL = 17
    private val ROW = 10
    /**
     * The direction taken to step into a cell during path search; none is stored for the first
     * cell of a search.
     */
    enum class Pdirection {left, right, up, down, none}
    /**
     * Holds the first piece of a pair being chosen; null means the next tap starts a new pair.
     */
    private var firstPiece: Piece?=null
    /**
     * Indexed as pieceList[col][row]; setUpNewLevel appends to it, so it must be cleared before a
     * new board is built.
     */
    private val pieceList = ArrayList<ArrayList<Piece>>()
    private lateinit var backgroundRg: TextureRegion
    private lateinit var boomRg: TextureRegion
    private lateinit var ringRg: TextureRegion
    private lateinit var levelTitleRg:TextureRegion
    private lateinit var numberFont: BitmapFont
    private lateinit var letterFont: BitmapFont
    private lateinit var shuffleIcon: TextureRegion
    private var subLevel = sub
    private var gameLevel = level
    /**
     * Seconds left on the clock; set per sub-level by generateType, decremented by the clock task,
     * and turned into the win bonus.
     */
    private var gameTimeCount = 0
    /**
     * Switches to red when the clock reaches 40 and back to green on a new board or a time reward.
     */
    private var timebarColor = Color.GREEN
    private var gameScore = score

    /**
     * prelevel shows the title and ignores touches, play runs the clock, line shows a route
     * briefly, and over and win stop the clock.
     */
    private var currentSate = GameState.prelevel
    private var rewardType = RewardType.none

    /**
     * Length in cells of the shortest route found by the last isRouted call; Int.MAX_VALUE means
     * no route was found.
     */
    private var maxCount = Int.MAX_VALUE
    private var pathCount = 0
    /**
     * Depth of the path that findPath is building right now; it is incremented on entry to a cell
     * and decremented on the way back out.
     */
    private var currentPathCount = 0
    /**
     * The start piece's cell; findPath searches from the end piece until it reaches this cell.
     */
    private var currentX = 0
    private var currentY = 0
    /**
     * Cells of the path findPath is building, stored in order from the end piece.
     */
    private var tempLineList = Array <Vector2> (MAX_PIECES){Vector2() }
    /**
     * Best route found so far, kept for drawLine; entry 0 is the end piece's cell and entry
     * maxCount-1 is the start piece's cell.
     */
    private var lineList = Array <Vector2> (MAX_PIECES){Vector2() }
    /**
     * Grid cells of the last matched pair, read by the level move effects to choose which rows or
     * columns to shift.
     */
    private var startPieceX = 0
    private var startPieceY = 0
    private var endPieceX = 0
    private var endPieceY = 0
    /**
     * Shuffles left; nextLevel adds one each time a level (four sub-levels) is completed.
     */
    private var numOfShuffle = 10
    /**
     * Snapshot of numOfShuffle taken when a sub-level begins, restored by restartGame.
     */
    private var saveNumOfShuffle = 10
    private var saveScore = score
    /**
     * Direction used to enter each cell of the current search path, read by countTurn.
     */
    private lateinit var directionList: Array<Pdirection>
    /**
     * drawLine uses one renderer per route segment, so at most 50 segments are drawn.
     */
    private val shapeLines: Array<ShapeRenderer> = Array(50){ShapeRenderer()}

    private var timeShapeBG = ShapeRenderer()
    private var timeShapeGreen = ShapeRenderer()
    private var bonusScore = 0
    /**
     * Clock ticks the level title stays up; it counts down to 0 in prelevel and is then reset to
     * 2.
     */
    private var preLevelTime = 2

    private val langObject = LangObject.instance

    /**
     * Seconds the route has been shown; the line state ends once this passes 0.15.
     */
    private var lineTimeCount = 0.0f
    /**
     * Only rewardPlayer sets this, and nothing here clears it, so the reward offer appears at most
     * once per screen instance.
     */
    private var isRewarded = false
    /**
     * Live pieces on the board; set by generateType, reduced by 2 per match, and a value of 0 wins
     * the sub-level.
     */
    private var remainPiece = 0

    private val PROGRESS_BAR_WIDTH = 40.0f
    private val PROGRESS_BAR_HEIGHT = 400.0f

    /**
     * Cell size in pixels that drawLine uses to turn grid coordinates into screen positions.
     */
    private val w = 72.0f
    private val h = 78.0f
    /**
     * Region for each face id: index i holds the atlas region named gameFace followed by i.
     */
    private var pieceRgList = ArrayList <TextureRegion>()

    override fun show() {
        super.show()
        textureAtlas = mainGame.textureAtlas
        gameSkin = mainGame.gameSkin
        backgroundRg = textureAtlas.findRegion("background")
        boomRg = textureAtlas.findRegion("boom")
        ringRg = textureAtlas.findRegion("ring")
        levelTitleRg = textureAtlas.findRegion("leveltitle")
        shuffleIcon = textureAtlas.findRegion("shuffleicon")

        // The chosen face set is stored through MainGame, and its name is the prefix of the 36
        // region names loaded below.
        var gameType = mainGame.gameFace
        mainGame.saveString(Constans.GAME_FACE_ID, gameType)

        // Loads 36 regions, ids 0..35, matching the 36 face ids that generateType deals.
        for(i in 0..35){

            pieceRgList.add(textureAtlas.findRegion(gameType+i))
        }

        numberFont = mainGame.assetManager.get(Constans.NUMBER_FONT, BitmapFont::class.java)
        letterFont = mainGame.assetManager.get(Constans.LETTER_FONT, BitmapFont::class.java)

        camera = OrthographicCamera(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT)

        camera.position.set(0.0f, 0.0f, 0.0f)
        camera.update()
        viewport = StretchViewport(Constans.VIEWPORT_WIDITH, Constans.VIEWPORT_HEIGHT, camera)

        stage = Stage(viewport)
        batch = stage.batch
        // Only touchUp acts, so a piece is chosen when the finger lifts.
        stage.addListener(object : ActorGestureListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchDown(event, x, y, pointer, button)
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                super.touchUp(event, x, y, pointer, button)
                touchStage(x, y)
            }
        })
        // Sized MAX_PIECES to match the depth limit in findPath, so
        // directionList[currentPathCount] stays in range.
        directionList = Array<Pdirection>(MAX_PIECES) {Pdirection.none}
        // Fires first after 1 s and then every 1 s. It counts the game clock only in play and the
        // title pause only in prelevel; it does nothing in line, win or over.
        clockTask = Timer.schedule(object:Timer.Task() {
            override fun run() {
                if(currentSate == GameState.play) {
                    gameTimeCount--
                    if(gameTimeCount == 40){
                        timebarColor = Color.RED
                    }
                    if (gameTimeCount <= 0) {
                        timeUp()
                    }
                } else if(currentSate == GameState.prelevel){
                    // Starting from 2, the title stays up for two ticks; then the state becomes
                    // play and the counter is ready for the next board.
                    preLevelTime--
                    if(preLevelTime == 0){
                        preLevelTime = 2
                        currentSate = GameState.play
                    }
                }
            }
        }, 1.0f, 1.0f)

        // The state starts as prelevel, so touches are ignored until the title pause ends.
        setUpNewLevel()
        Gdx.input.inputProcessor = stage


    }

    /**
     * Builds an 18 by 11 grid column by column. generateType also resets gameTimeCount and
     * remainPiece for the current subLevel, so calling this restarts the clock as well.
     */
    private fun setUpNewLevel() {
        timebarColor = Color.GREEN
        val faceList = generateType()
        var count = 0
        for(col in 0..COL){
            pieceList.add(ArrayList())
            for(row in 0..ROW){
                // Border cells get face -1 and no textures. findPath allows indices up to COL and
                // ROW, so routes may run around the outside through this ring whenever its cells
                // are not ALIVE_STATE.
                var cell = if(col==0 || col == COL) Piece(col, row, -1,null, null,null)
                else{
                    if(row == 0 || row == ROW) Piece(col, row, -1,null, null,null)
                    else{
                        // Interior cells take faceList entries in column-major order; count ends
                        // at 16 times 9 = 144, the full list. An entry of -1 makes an empty cell
                        // that still has ring and boom regions.
                        val piece = if(faceList[count] != -1) Piece(col, row,  faceList[count], pieceRgList[faceList[count]],  ringRg, boomRg)
                        else Piece(col, row, -1,null, ringRg, boomRg)
                        count++
                        piece
                    }

                }
                pieceList[col].add(cell)
            }
        }
    }

   /**
    * Ignored in over and prelevel. Every piece that is not gone and whose area contains the point
    * gets selected() and goes through selectPiece.
    */
   private fun touchStage(x: Float, y: Float){
       if(currentSate == GameState.over || currentSate == GameState.prelevel) return
        for(pList in pieceList){
            for(p in pList){
                if((!p.isGone()) && p.matchCoordinate(x, y)) {
                    p.selected()
                    selectPiece(p)
                }
            }
        }
    }

    /**
     * Two taps make a pair. Tapping the same piece again clears the choice. A piece with a
     * different face replaces the first, and the first gets selected() once more. The same face
     * with a route counts as a match; the same face without a route resets both pieces.
     */
    private fun selectPiece(selectP: Piece){
        if(firstPiece==null){
            firstPiece = selectP
            AudioManager.instance.play(Constans.SOUND_TOUCH)
        }
        else {
            if(firstPiece == selectP){
                AudioManager.instance.play(Constans.SOUND_TOUCH)
                firstPiece = null
            }
            else if(selectP.typeFace != firstPiece!!.typeFace){
                AudioManager.instance.play(Constans.SOUND_TOUCH)
                firstPiece!!.selected()
                firstPiece = selectP
            }
            else{
                // isRouted must run before remove(), because it sets both pieces back to
                // ALIVE_STATE when it finishes.
                if (isRouted(firstPiece!!, selectP)) {
                    AudioManager.instance.play(Constans.SOUND_MATCH)

                                                                    // Saved before removal so that the level move
                                                                    // effects know which rows and columns were just
                                                                    // emptied.
                                                                    startPieceX = firstPiece!!.getCoordX()
                                                                    startPieceY = firstPiece!!.getCoordY()
                                                                    endPieceX = selectP.getCoordX()
                                                                    endPieceY = selectP.getCoordY()

                    firstPiece!!.remove()
                    selectP.remove()
                    firstPiece  = null
                    // The line state makes draw show lineList for about 0.15 s, then returns to
                    // play.
                    currentSate = GameState.line
                    remainPiece -= 2
                    println("Remain piece:$remainPiece")
                    gameScore += 4

                   // With the board cleared, the win box appears after 1 s. The clock keeps
                   // ticking in the line state and then in play until winGame sets the win state.
                   if(remainPiece == 0){
                       Timer.instance().scheduleTask(object:Timer.Task(){
                           override fun run() {
                               winGame()
                           }
                       }, 1.0f )

                   } else {

                       // The 0.2 s delay is longer than the 0.15 s line display. That matters
                       // because remainMoves reruns isRouted, which overwrites maxCount and
                       // lineList, the same data drawLine reads.
                       Timer.instance().scheduleTask(object : Timer.Task() {
                           override fun run() {
                               // Level 1 has no shift, and any level from 10 up uses the level 10
                               // effect.
                               when (gameLevel) {
                                   1 -> {}
                                   2 -> level2MoveEffect()
                                   3 -> level3MoveEffect()
                                   4 -> level4MoveEffect()
                                   5 -> level5MoveEffect()
                                   6 -> level6MoveEffect()
                                   7 -> level7MoveEffect()
                                   8 -> level8MoveEffect()
                                   9 -> level9MoveEffect()
                                   else -> level10MoveEffect()
                               }
                               if(remainMoves()) Gdx.app.log(TAG, "Still moving!!")
                               else{
                                   // With no pair connectable, a shuffle is used while any remain;
                                   // otherwise the game goes to the out-of-moves path.
                                   if(numOfShuffle>0) shuffleBoard()
                                   else outOfShuffle()
                               }
                           }
                       }, 0.2f)
                   }

                }
                else {
                    // Same face but no route: both pieces get selected() again and the pair is
                    // dropped.
                    println("not found........")
                    AudioManager.instance.play(Constans.SOUND_WRONG)
                    firstPiece!!.selected()
                    selectP.selected()
                    firstPiece  = null
                }
            }
        }
    }

    /**
     * Both pieces are set to REMOVE_STATE so the search can leave the end piece and enter the
     * start piece, and both are set back to ALIVE_STATE afterwards. Callers must pass live pieces,
     * because their previous state is not restored. The search runs from endP to startP, so
     * lineList comes out in that order.
     */
    private fun isRouted(startP:Piece, endP: Piece): Boolean{
        startP.setState(Constans.REMOVE_STATE)
        endP.setState(Constans.REMOVE_STATE)
        currentX = startP.getCoordX()
        currentY = startP.getCoordY()

        maxCount = Int.MAX_VALUE
        pathCount = 0
        findPath(endP.getCoordX(), endP.getCoordY(), Pdirection.none)
        startP.setState(Constans.ALIVE_STATE)
        endP.setState(Constans.ALIVE_STATE)

        return maxCount != Int.MAX_VALUE
    }

    /**
     * Depth-first search over the grid. It fails on a cell off the grid or in ALIVE_STATE, fails
     * on a path longer than 144 cells, and prunes any path with more than two turns. Reaching the
     * target cell records the path if it is shorter than the best so far. The cell is MARKED_STATE
     * while on the path and is set to REMOVE_STATE when the search backs out.
     */
    private fun findPath(dx:Int, dy:Int, direct: Pdirection){
        if(dx < 0 || dx > COL || dy < 0 || dy > ROW || pieceList[dx][dy].getState() == Constans.ALIVE_STATE || currentPathCount > MAX_PIECES-1 ) return

        directionList[currentPathCount] = direct
        // Turns are counted over the path including this step, so a branch that would need a third
        // turn stops before it is stored.
        if(countTurn(directionList, currentPathCount + 1) > 2) return

        tempLineList[currentPathCount] = Vector2(dx.toFloat(), dy.toFloat())
        currentPathCount ++
        pieceList[dx][dy].setState(Constans.MARKED_STATE)

        // For example, with pieces at (3,6) and (3,4) and an empty (3,5), the path (3,6), (3,5),
        // (3,4) reaches the target with currentPathCount 3, so maxCount becomes 3 if no shorter
        // route was found earlier.
        if(dx == currentX && dy ==currentY) {
            if(currentPathCount<maxCount) {
                maxCount = currentPathCount
                // Copying references keeps the saved path as it is, because findPath puts a new
                // Vector2 into each tempLineList slot instead of changing the old one.
                for(i in 0..maxCount-1) lineList[i] = tempLineList[i]
            }
        }
        else {
            // Every neighbour is tried, so the search finds the shortest qualifying route, not
            // just the first one.
            findPath(dx-1, dy, Pdirection.left)
            findPath(dx+1, dy, Pdirection.right)
            findPath(dx, dy+1, Pdirection.up)
            findPath(dx, dy-1, Pdirection.down)
        }
        currentPathCount--
        pieceList[dx][dy].setState(Constans.REMOVE_STATE)
    }

    /**
     * Counts direction changes from index 2 on, so the none at index 0 and the first real step
     * never count as a turn. For example, none, left, left, up, up, right gives 2.
     */
    private fun countTurn(list: Array<Pdirection>, pCount: Int): Int{
        var count = 0
        for(i in 2..pCount-1){
            if(list[i-1] != list[i]) count++
        }
        return count
    }

    /**
     * Minimum number of pieces that must have a match after a shuffle: 1 when fewer than 5 pieces
     * remain, 3 for 5 to 19 pieces, and 5 otherwise. For example, 12 remaining pieces need 3.
     */
    private fun calcualeRemainMove(): Int{
        var tempNum = 5
        if(remainPiece < 5) tempNum = 1 else if(remainPiece>=5 && remainPiece < 20) tempNum = 3
        return tempNum
    }

    /**
     * Uses up one shuffle. Only the faces of pieces that are not gone are collected and shuffled,
     * then written back in the same scan order, so positions stay fixed and only faces move. This
     * repeats until getNumOfMoves reaches the target. Regions are updated once after the loop.
     */
    private fun shuffleBoard(){
        numOfShuffle--
        AudioManager.instance.play(Constans.SOUND_SHUFFLE)
        var xnumber = calcualeRemainMove()

        val tempTypeFaceList = ArrayList<Int>()
        do {
            Gdx.app.log(TAG, "do shuffle!!!")
            for(list in pieceList){
                for(p in list){
                    if(!p.isGone()) tempTypeFaceList.add(p.typeFace)
                }
            }
            for(i in tempTypeFaceList) print("*$i")
            Collections.shuffle(tempTypeFaceList)
            println("\n")
            for(i in tempTypeFaceList) print("*$i")
            for(list in pieceList){
                for(p in list){
                    if(!p.isGone()) {
                        // The list was filled in this same scan order, so each piece that is not
                        // gone receives exactly one face and the list ends empty.
                        p.typeFace = tempTypeFaceList.removeAt(0)
                    }
                }
            }

            tempTypeFaceList.clear()
        } while (getNumOfMoves()<xnumber)

        for(list in pieceList){
            for(p  in list){
                if(!p.isGone()) {
                    p.setFaceRegion(getFaceReion(p.typeFace))
                }
            }
        }
    }

    private fun getFaceReion(id: Int): TextureRegion{
        return pieceRgList[id]
    }

    /**
     * Counts pieces, not pairs, so a single connectable pair adds 2. Each piece checked may call
     * isRouted against every piece with the same face.
     */
    private fun getNumOfMoves(): Int{
        var numMoves = 0
        for(list in pieceList){
            for(p in list){
                if(!p.isGone()){
                    if(isMoveablePiece(p)) numMoves++
                }
            }
        }
        return numMoves
    }

    /**
     * True as soon as another piece with the same face, and not gone, can be routed to this one.
     */
    private fun isMoveablePiece(selectPiece: Piece): Boolean{
        for(list in pieceList){
            for(p in list){
                if(!p.isGone()){
                    if(p != selectPiece && p.typeFace == selectPiece.typeFace){
                        if(isRouted(p, selectPiece)){
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Stops at the first piece that has a match, so it does less work than getNumOfMoves when
     * moves exist.
     */
    private fun remainMoves(): Boolean{
        for(list in pieceList){
            for(p in list){
                if(!p.isGone()){
                    if(isMoveablePiece(p))return true
                }
            }
        }
        return false
    }

    /**
     * Resumes play. A time reward refills the clock to 90 and resets the bar colour. A shuffle
     * reward sets the count to 1 and shuffles at once, so numOfShuffle ends at 0.
     */
    fun rewardPlayer(){
        isRewarded = true
        currentSate =  GameState.play
        if(rewardType == RewardType.time) {
            gameTimeCount = 90
            timebarColor =  Color.GREEN
        } else{
            numOfShuffle = 1
            shuffleBoard()
        }
    }

    fun rewardFailed(){
        gameOver("Reward missed!")
    }

    /**
     * The menuButton slot carries the watch label and starts a reward video; the restartButton
     * slot carries the cancel label and goes to game over. Either button removes the box first.
     */
    private fun showSaveMeBox(title:String, contentStr: String){
        val saveMeBox = MessageBox("", gameSkin)
        saveMeBox.setUp(title, contentStr,  langObject.watchButton, langObject.cancelButton, 390.0f, 210.0f, 700.0f, 300.0f)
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
     * The state is set to over before the box appears, so touches and the clock stop while the
     * player decides. Without an offer, the game-over box comes after 1 s.
     */
    private fun outOfShuffle(){
        currentSate = GameState.over
        if(mainGame.isRewardVideoLoaded() && !isRewarded) {
            rewardType = RewardType.shuffle
            showSaveMeBox(langObject.outOfMoves, langObject.watchVideoAd)
        }
        else Timer.instance().scheduleTask(object:Timer.Task(){
            override fun run() {
                gameOver(langObject.outOfMoves)
            }
        }, 1.0f )
    }

    /**
     * Called by the clock task, which stops counting once the state is over. Without an offer, the
     * game-over box appears at once.
     */
    private fun timeUp(){
        currentSate = GameState.over
        if(mainGame.isRewardVideoLoaded() && !isRewarded) {
            rewardType = RewardType.time
            showSaveMeBox(langObject.timeUp, langObject.watchVideoAd)
        }
        else gameOver(langObject.timeUp)
    }

    /**
     * The box has three buttons: menu posts the score and goes back to the menu, restart rebuilds
     * the current sub-level, and hide only removes the box. After hide the state stays over, so
     * the board stays frozen.
     */
    private fun gameOver(overTitle:String){
        AudioManager.instance.play(Constans.SOUND_LOSE)
        currentSate =  GameState.over
        var gameOverBox = MessageBox("", gameSkin)
        gameOverBox.setUp(overTitle,  langObject.scoreTitle+gameScore,  langObject.menuButton, langObject.restartButton, langObject.hideButton, 390.0f, 210.0f, 550.0f, 300.0f)
        gameOverBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.postScore(Constans.GAME_SCORE_CAMPAIGN, gameScore)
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
     * The shuffle count and the score go back to the values saved when this sub-level was entered,
     * not the starting defaults.
     */
    private fun restartGame(){
        gameScore = saveScore
        numOfShuffle= saveNumOfShuffle
        // Clearing is needed because setUpNewLevel appends columns to pieceList instead of
        // replacing them.
        pieceList.clear()
        firstPiece = null
        setUpNewLevel()
        currentSate = GameState.prelevel
    }

    /**
     * The bonus is 5 points per second left. For example, 30 seconds gives 150, which is added to
     * gameScore before the box shows it.
     */
    private fun winGame(){
        AudioManager.instance.play(Constans.SOUND_WIN)
        currentSate =  GameState.win
        bonusScore = gameTimeCount * 5
        gameScore += bonusScore
        var winBox = MessageBox("", gameSkin)
        winBox.setUp( langObject.winLevel,  langObject.bonusTitle+bonusScore, langObject.nextButton, 390.0f, 210.0f, 550.0f, 300.0f)
        winBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                winBox.remove()
                nextLevel()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.showInterstitial()
            }
        })
        stage.addActor(winBox)
    }

    /**
     * subLevel runs from 1 to 4. Passing 4 moves to sub-level 1 of the next level and adds one
     * shuffle; for example, level 3.4 goes to 4.1. Shuffles and score are then saved for
     * restartGame.
     */
    private fun nextLevel(){
        pieceList.clear()
        subLevel++
        if(subLevel==5) {
            subLevel = 1
            gameLevel++
            numOfShuffle++
        }
        saveNumOfShuffle = numOfShuffle
        saveScore = gameScore
        // Finishing level 10 leads to the victory box instead of a new board; progress is not
        // saved in that case.
        if(gameLevel == 11) {
            victory()
        }
        else {
            // Level, sub-level and score are stored through MainGame before the next board is
            // built.
            mainGame.saveInt(Constans.CAMPAIGN_LEVEL_ID, gameLevel)
            mainGame.saveInt(Constans.CAMPAIGN_SUBLEVEL_ID, subLevel)
            mainGame.saveInt(Constans.CAMPAIGN_SCORE, gameScore)
            setUpNewLevel()
            currentSate = GameState.prelevel
        }
    }

    /**
     * Final screen: its single button posts the campaign score, returns to the menu and shows an
     * interstitial.
     */
    private fun victory(){
        AudioManager.instance.play(Constans.SOUND_WIN)
        currentSate =   GameState.win
        var winBox = MessageBox("", gameSkin)
        winBox.setUp( langObject.victoryTitle,  langObject.scoreTitle+ gameScore, langObject.scoreButton, 390.0f, 210.0f, 550.0f, 300.0f)
        winBox.menuButton.addListener(object:ActorGestureListener(){
            override fun tap(event: InputEvent?, x: Float, y: Float, count: Int, button: Int) {
                super.tap(event, x, y, count, button)
                winBox.remove()
                AudioManager.instance.play(Constans.SOUND_BUTTON)
                mainGame.postScore(Constans.GAME_SCORE_CAMPAIGN, gameScore)
                mainGame.backMenu()
                mainGame.showInterstitial()
            }
        })
        stage.addActor(winBox)
    }

    /**
     * Each subLevel sets the clock, the number of faces used (breakPoint) and remainPiece =
     * breakPoint times 4. For example, sub-level 2 gives 120 seconds and faces 0..19 for 80
     * pieces, and the other 64 of the 144 entries become -1 empty cells. For any other subLevel,
     * breakPoint 40 keeps all 36 faces, and the clock and remainPiece keep their values.
     */
    private fun generateType(): ArrayList<Int>{
        var breakPoint = 40
        when(subLevel){
            1-> {gameTimeCount = 60; breakPoint =10; remainPiece = 40 }
            2-> {gameTimeCount = 120; breakPoint =20; remainPiece = 80}
            3-> {gameTimeCount = 240; breakPoint =30; remainPiece = 120 }
            4-> {gameTimeCount = 480; breakPoint =40; remainPiece = 144}
        }
        var faceList = ArrayList <Int> ()
        // Each face id appears four times, so the pieces of every face can be cleared in pairs.
        for(f in 0..35) {
            var face = f
            if(f>=breakPoint) face=-1
            for(i in 1..4) faceList.add(face)
        }
        // Shuffling spreads the -1 empty cells and the faces across the whole interior.
        Collections.shuffle(faceList)
        return faceList
    }

    private fun clearScreen() {
        Gdx.gl.glClearColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, Color.BLUE.a)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
    }

    /**
     * The empty cell takes the neighbour's face through doMoving, which is given the neighbour's
     * grid position and region. The neighbour is then put in DIE_STATE.
     */
    private fun swap2Piece(blankPiece: Piece, arrivePiece: Piece){
        blankPiece.doMoving(arrivePiece.getCoordX(), arrivePiece.getCoordY(), arrivePiece.typeFace, getFaceReion(arrivePiece.typeFace))
        arrivePiece.setState(Constans.DIE_STATE)
    }

    /**
     * Pulls pieces in column pX toward the middle rows: for an upper-half row (pY below 6), rows
     * 2..5 fill from lower indices, otherwise rows 6..8 fill from higher ones. Three passes let a
     * piece move more than one cell.
     */
    private fun checkEffect10WithPiece(pX:Int, pY:Int){
        if(pY<6) for(i in 1..3){
            for(j in 5 downTo 2){
                var current = pieceList[pX][j]
                if(current.isGone()) {
                    var replaceP = pieceList[pX][j-1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 1..3){
                for(j in 6..8){
                    var current = pieceList[pX][j]
                    if(current.isGone()) {
                        var replaceP = pieceList[pX][j+1]
                        if(!replaceP.isGone()) swap2Piece(current, replaceP)
                    }
                }
            }
        }
    }

    /**
     * Runs the level 9 horizontal gathering, then applies the vertical gathering to every column
     * that has an empty interior cell in rows 1..8.
     */
    private fun level10MoveEffect(){
        level9MoveEffect()
        for(pX in 1..16){
            for(pY in 1..8){
                var p = pieceList[pX][pY]
                if(p.isGone()) checkEffect10WithPiece(pX,pY)
            }
        }
    }

    /**
     * For the start and end rows, each side of column 9 fills empty cells from the outside toward
     * the centre: columns 8 down to 2 pull from the left, and columns 9..15 pull from the right.
     */
    private fun level9MoveEffect(){
        if(startPieceX < 9) {
            for(i in 8 downTo 2) {
                var current = pieceList[i][startPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i-1][startPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 9..15) {
                var current = pieceList[i][startPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i+1][startPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
        if(endPieceX <9) {
            for(i in 8 downTo 2) {
                var current = pieceList[i][endPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i-1][endPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 9..15) {
                var current = pieceList[i][endPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i+1][endPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
    }

    /**
     * For the start and end columns, each half fills empty cells toward the middle rows: rows 5
     * down to 2 pull from row i-1, and rows 6..8 pull from row i+1.
     */
    private fun level8MoveEffect(){
        if(startPieceY < 6) {
            for(i in 5 downTo 2) {
                var current = pieceList[startPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[startPieceX][i-1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 6..8) {
                var current = pieceList[startPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[startPieceX][i+1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
        if(endPieceY < 6) {
            for(i in 5 downTo 2) {
                var current = pieceList[endPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[endPieceX][i-1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 6..8) {
                var current = pieceList[endPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[endPieceX][i+1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
    }

    /**
     * For the start and end rows, pieces move apart toward the edges: from column 10 up they shift
     * toward column 16, and below that toward column 1.
     */
    private fun level7MoveEffect(){
        if(startPieceX >= 10) {
            for(i in 16 downTo 10) {
                var current = pieceList[i][startPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i-1][startPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 1..8) {
                var current = pieceList[i][startPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i+1][startPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
        if(endPieceX >= 10) {
            for(i in 16 downTo 10) {
                var current = pieceList[i][endPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i-1][endPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 1..8) {
                var current = pieceList[i][endPieceY]
                if(current.isGone()) {
                    var replaceP = pieceList[i+1][endPieceY]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
    }

    /**
     * For the start and end columns, pieces move toward the outer rows: from row 6 up they shift
     * toward row 9, and below that toward row 1.
     */
    private fun level6MoveEffect(){
        if(startPieceY >= 6) {
            for(i in 9 downTo 6) {
                var current = pieceList[startPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[startPieceX][i-1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 1..4) {
                var current = pieceList[startPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[startPieceX][i+1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
        if(endPieceY >= 6) {
            for(i in 9 downTo 6) {
                var current = pieceList[endPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[endPieceX][i-1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        } else {
            for(i in 1..4) {
                var current = pieceList[endPieceX][i]
                if(current.isGone()) {
                    var replaceP = pieceList[endPieceX][i+1]
                    if(!replaceP.isGone()) swap2Piece(current, replaceP)
                }
            }
        }
    }

    /**
     * In the start and end rows, each empty cell from column 16 down pulls from its lower-index
     * neighbour, so pieces shift toward higher column indices.
     */
    private fun level5MoveEffect(){
        for(i in 16 downTo 1) {
            var current = pieceList[i][startPieceY]
            if(current.isGone()) {
                var replaceP = pieceList[i-1][startPieceY]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
        for(i in 16 downTo 1) {
            var current = pieceList[i][endPieceY]
            if(current.isGone()) {
                var replaceP = pieceList[i-1][endPieceY]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
    }

    /**
     * In the start and end rows, columns 1..16 pull from column i+1, so pieces shift toward column
     * 1. Because the loop runs upward, a cell emptied by one swap is the next one checked.
     */
    private fun level4MoveEffect(){
        for(i in 1..16) {
            var current = pieceList[i][startPieceY]
            if(current.isGone()) {
                var replaceP = pieceList[i+1][startPieceY]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
        for(i in 1..16) {
            var current = pieceList[i][endPieceY]
            if(current.isGone()) {
                var replaceP = pieceList[i+1][endPieceY]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
    }

    /**
     * In the start and end columns, rows 9 down to 1 pull from row i-1, so pieces shift toward
     * higher row indices.
     */
    private fun level3MoveEffect(){
        for(i in 9 downTo 1) {
            var current = pieceList[startPieceX][i]
            if(current.isGone()) {
                var replaceP = pieceList[startPieceX][i-1]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
        for(i in 9 downTo 1) {
            var current = pieceList[endPieceX][i]
            if(current.isGone()) {
                var replaceP = pieceList[endPieceX][i-1]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
    }

    /**
     * In the start and end columns, rows 1..8 pull from row i+1, so pieces shift toward row 1. The
     * order of the loop lets a gap travel upward within a single pass.
     */
    private fun level2MoveEffect(){
        for(i in 1..8) {
            var current = pieceList[startPieceX][i]
            if(current.isGone()) {
                var replaceP = pieceList[startPieceX][i+1]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
        for(i in 1..8) {
            var current = pieceList[endPieceX][i]
            if(current.isGone()) {
                var replaceP = pieceList[endPieceX][i+1]
                if(!replaceP.isGone()) swap2Piece(current, replaceP)
            }
        }
    }

    private fun drawTimeShape() {
        // The fraction of LEVEL_TIME left scales the coloured bar's height over the full-height
        // white background.
        var progress: Float = (gameTimeCount*1.0f/ Constans.LEVEL_TIME)

        timeShapeBG.setProjectionMatrix(camera.projection)
        timeShapeBG.setTransformMatrix(camera.view)
        timeShapeBG.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeBG.color = Color.WHITE
        timeShapeBG.rect(1200.0f,120.0f,PROGRESS_BAR_WIDTH,PROGRESS_BAR_HEIGHT)
        timeShapeBG.end()

        timeShapeGreen.setProjectionMatrix(camera.projection)
        timeShapeGreen.setTransformMatrix(camera.view)
        timeShapeGreen.begin(ShapeRenderer.ShapeType.Filled)
        timeShapeGreen.color = timebarColor
        timeShapeGreen.rect(1200.0f,120f,PROGRESS_BAR_WIDTH,PROGRESS_BAR_HEIGHT * progress)
        timeShapeGreen.end()
    }

    /**
     * The screen is cleared and the stage's actions advance before anything is drawn.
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
     * The batch comes from the stage, which created it, so stage.dispose() releases it as well.
     */
    override fun dispose() {
        super.dispose()
        stage.dispose()
        shapeLines.forEach { it.dispose() }
        timeShapeBG.dispose()
        timeShapeGreen.dispose()
    }

    /**
     * The board and HUD are drawn in the batch first, then the time bar and route with
     * ShapeRenderers, and the stage last, so message boxes appear on top.
     */
    private fun draw(delta: Float) {
        batch.projectionMatrix.set(camera.projection)
        batch.transformMatrix.set(camera.view)
        batch.begin()
        batch.draw(backgroundRg, 0.0f, 0.0f, 1280.0f, 720.0f  )
        // During prelevel only the title and the level.sub-level text are shown; pieces are not
        // drawn.
        if(currentSate == GameState.prelevel) {
            batch.draw(levelTitleRg, 540.0f, 360.0f )
            numberFont.draw(batch,"$gameLevel.$subLevel", 720.0f, 430.0f)

        }
        else {
            for(list in pieceList){
                for(p in list){
                    p.draw(batch, delta)
                }
            }
            letterFont.draw(batch, "Level", 1170.0f,700.0f )
            letterFont.draw(batch, "$gameLevel", 1180.0f, 660.0f)
            letterFont.draw(batch, "Score", 1170.0f, 620.0f)
            letterFont.draw(batch, "$gameScore", 1180.0f, 580.0f)
            batch.draw(shuffleIcon, 1180.0f, 30.0f)
            letterFont.draw(batch, "$numOfShuffle", 1180.0f, 50.0f)
        }

        batch.end()
        // The time bar is hidden during the title pause and after a loss.
        if(currentSate!= GameState.prelevel && currentSate != GameState.over) drawTimeShape()
        // The line state is left by time measured in rendered frames, separate from the Timer
        // tasks.
        if(currentSate == GameState.line){
            drawLine()
            lineTimeCount += delta
            if(lineTimeCount > 0.15f){
                currentSate = GameState.play
                lineTimeCount = 0.0f
            }
        }
        stage.draw()
    }

    /**
     * Draws a segment between each pair of consecutive cells in lineList, from the end piece to
     * the start piece.
     */
    private fun drawLine(){
        // one renderer per segment, limited by the number of renderers
        for(i in 0..minOf(maxCount-2, shapeLines.size-1)){
            // A grid index becomes a screen position as 10 + index times size minus half a size.
            // For example, column 3 gives 10 + 216 - 36 = 190, and row 4 gives 10 + 312 - 39 =
            // 283.
            val startX = 10 + lineList[i].x * w - w * 0.5f
            val startY = 10 + lineList[i].y * h - h * 0.5f
            val endX = 10 + lineList[i+1].x * w - w * 0.5f
            val endY = 10 + lineList[i+1].y * h - h * 0.5f
            shapeLines[i].projectionMatrix.set(stage.camera.projection)
            shapeLines[i].transformMatrix.set(stage.camera.view)
            shapeLines[i].begin(ShapeRenderer.ShapeType.Line)
            // The red part grows by 0.1 for each segment, so the colour moves from green toward
            // yellow along the route.
            shapeLines[i].color.set(i*0.1f, 1.0f, 0.0f,0.0f)
            shapeLines[i].line(startX, startY, endX, endY)
            // The width is set before end(), which is when the ShapeRenderer flushes the line to
            // the GPU.
            Gdx.gl.glLineWidth(10.0f)   // thick line for the connecting path
            shapeLines[i].end()
        }
    }

    /**
     * Screen states checked by the clock task, touchStage and draw.
     */
    private enum class GameState { line, play, pause, prelevel, win, over }
    /**
     * Which reward rewardPlayer gives: more time after timeUp, or a shuffle after outOfShuffle.
     */
    private enum class RewardType { time, shuffle, none }

}
