/*
 * Represents one board piece: its grid cell, face texture and a state code from Constans, drawn
 * each frame at a pixel position derived from the cell. doMoving slides the face in from another
 * cell, remove plays the explosion until DIE_STATE, and selected toggles a looping ring over a
 * live piece. The slide, the ring and the explosion share animationTimer and dieTime, so each
 * entry point resets what it needs. The owner calls draw every frame with the frame delta inside
 * an open batch.
 */
package GameObjects

import Util.Constans

import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion

class Piece(x : Int, y : Int, typeFace : Int, textureRg : TextureRegion?, ringRg : TextureRegion?, boomTx : TextureRegion?) {
    /**
     * pW and pH are the drawn and clickable size; w and h are the cell pitch, leaving a two-pixel
     * gap between neighbours.
     */
    private val pW = 70f
    private val pH = 76f
    private val w = 72f
    private val h = 78f

    private var x = x
    private var y = y
    private var dx : Float
    private var dy : Float
    var typeFace = typeFace
    private var textureRg = textureRg

    private var isSelected = false
    private var isMoving = false

    private var newX = 0f
    private var newY = 0f

    private var movingStartX = 0
    private var movingStartY = 0

    private val boomRegions = boomTx?.split(70, 70)
    private val boomFrames = boomRegions?.get(0)
    private var dieTime = 0.2f
    /**
     * Only the first row of each sheet is used: seven 70×70 explosion frames at 0.1 s, and four
     * 66×72 ring frames at 0.2 s.
     */
    private var boomAnimation = Animation<TextureRegion?>(0.1f, boomFrames?.get(0), boomFrames?.get(1), boomFrames?.get(2), boomFrames?.get(3), boomFrames?.get(4), boomFrames?.get(5), boomFrames?.get(6))

    private val ringRegions = ringRg?.split(66, 72)
    private val ringFrames = ringRegions?.get(0)
    private var ringAnimation = Animation<TextureRegion?>(0.2f, ringFrames?.get(0), ringFrames?.get(1), ringFrames?.get(2), ringFrames?.get(3))

    private var animationTimer = 0f

    /**
     * A face of -1 marks an empty cell, which starts removed, so isGone reports it and draw shows
     * nothing.
     */
    private var currentState = if (typeFace == -1) Constans.REMOVE_STATE else Constans.ALIVE_STATE

    init {
        boomAnimation.playMode = Animation.PlayMode.NORMAL
        ringAnimation.playMode = Animation.PlayMode.LOOP
        dx = getLocalX(x)
        dy = getLocalY(y)
    }

    /**
     * Converts a 1-based cell to pixels: a 10 px margin plus one pitch per step, so column 3 gives
     * 10 + 2 × 72 = 154.
     */
    private fun getLocalX(x : Int)= 10 + (x - 1) * w
    private fun getLocalY(y : Int) = 10 + (y - 1) * h

    /** ALIVE_STATE (0) : Normal
     * MARKED_STATE (1) : not used here
     * REMOVE_STATE (2) : Empty
     * PRE_REMOVE_STATE (3) : Exploding
     * DIE_STATE (4) : Gone, not drawn
     */
    fun draw(batch: Batch, delta : Float){
        if(currentState == Constans.DIE_STATE)
            return
        // While sliding, the state is ignored and the face moves 5 px per frame on each axis
        // toward dx, dy until dieTime runs out; after that it is drawn at its home cell.
        if(isMoving){
            batch.draw(textureRg, newX, newY, this.pW, this.pH)

            if(dx - newX > 0) newX += 5f
            else if (dx - newX < 0) newX -= 5f

            if(dy - newY > 0) newY += 5f
            else if (dy - newY < 0) newY -=5f

            dieTime -= delta
            if(dieTime <= 0){
                isMoving = false
            }
        }
        else{
            if(currentState == Constans.ALIVE_STATE){
                batch.draw(textureRg, dx, dy, this.pW, this.pH)
                if(isSelected){
                    animationTimer += delta
                    ringAnimation.getKeyFrame(animationTimer)?.run {
                        batch.draw(this, dx, dy, this@Piece.pW, this@Piece.pH)
                    }
                }
            }

            // NORMAL mode holds the last reached frame; after 0.2 s the state becomes DIE_STATE,
            // which stops all drawing.
            if(currentState == Constans.PRE_REMOVE_STATE){
                animationTimer += delta
                boomAnimation.getKeyFrame(animationTimer, false)?.run {
                    batch.draw(this, dx, dy, this@Piece.pW, this@Piece.pH)
                }

                dieTime -= delta
                if(dieTime < 0){
                    currentState = Constans.DIE_STATE
                }
            }
        }
    }

    fun setFaceRegion(faceTexture : TextureRegion){
        textureRg = faceTexture
    }

    /**
     * Compares against the same pixel space as dx and dy, edges included, with no conversion of
     * the point.
     */
    fun matchCoordinate(x : Float, y : Float) : Boolean{
        if(x < dx || y < dy || x > dx + pW || y > dy + pH)
            return false
        return true
    }

    fun selected(){
        isSelected = !isSelected
    }

    fun remove(){
        // The explosion starts its timers afresh; a slide or the selection ring has used them.
        animationTimer = 0f
        dieTime = 0.2f
        this.currentState = Constans.PRE_REMOVE_STATE
        isSelected = false
    }

    /**
     * An exploding piece already counts as gone, so its cell reads as free before the animation
     * ends.
     */
    fun isGone() = currentState == Constans.DIE_STATE || currentState == Constans.PRE_REMOVE_STATE || currentState == Constans.REMOVE_STATE

    fun getState() = currentState
    fun setState(data : Int){
        this.currentState = data
    }

    fun getCoordX() = x
    fun getCoordY() = y

    /**
     * Gives this cell the face from startX, startY and slides it in from there, making the piece
     * alive again whatever its earlier state.
     */
    fun doMoving(startX : Int, startY : Int, typeFace: Int, textureRg: TextureRegion?){
        this.movingStartX = startX
        this.movingStartY = startY

        this.typeFace = typeFace
        this.textureRg = textureRg

        isMoving = true

        newX = getLocalX(startX)
        newY = getLocalY(startY)

        currentState = Constans.ALIVE_STATE
        dieTime = 0.2f
    }
}
