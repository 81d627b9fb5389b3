package com.prirario.core

import Assets.Assets
import GameObjects.Piece
import Util.Constans
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import GameObjects.MessageBox
import Screen.MenuScreen
import com.badlogic.gdx.Screen
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.prirario.stubs.Renderer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

/**
 * Plays the GLSurfaceView's part for AndroidLauncher under Robolectric: it hands libGDX the
 * renderer stand-in, makes the surface calls, draws frames and delivers taps in screen pixels.
 */
class HostDriver {
    /**
     * setup() runs onCreate, so mainGame exists, but libGDX has no surface until the init block
     * below.
     */
    val launcher: AndroidLauncher = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
    private val graphics = launcher.graphics as AndroidGraphics
    private val gl = Renderer.create()

    init {
        // The GL must be set before the surface calls, because the game starts drawing through it.
        graphics.setGL20(gl as GL20)
        graphics.onSurfaceCreated(gl as GL10, null)
        graphics.onSurfaceChanged(gl, graphics.view.width, graphics.view.height)
    }

    val game: MainGame get() = launcher.mainGame
    val screen: Screen get() = game.screen

    fun frame() = graphics.onDrawFrame(gl as GL10)

    /** Draws frames for about the given time, so that timers and actions run. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // do-while draws at least one frame even for 0 ms; the sleep lets real time pass, so frame
        // deltas advance the game's timers.
        do { frame(); Thread.sleep(15) } while (System.currentTimeMillis() < end)
    }

    /** Draws frames until the condition holds, or fails after the given time. */
    fun until(millis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            // Throws IllegalStateException with this message once the time is up.
            check(System.currentTimeMillis() < end) { "condition not met within $millis ms" }
            frame(); Thread.sleep(2)
        }
    }

    /** Starts the game and draws frames until the menu shows. */
    fun toMenu(): HostDriver = apply { until { screen is MenuScreen }; run(100) }

    /** A tap at 1280x720 screen pixels, y down. */
    fun tap(x: Float, y: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = android.os.SystemClock.uptimeMillis()
            // A frame after each event, so the game handles the down and the up in separate
            // frames.
            graphics.view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            frame()
        }
        // One more frame so that whatever the tap started has been processed.
        frame()
    }

    /** A tap at world coordinates, y up, as the screens place their actors. */
    fun tapWorld(x: Float, y: Float) = tap(x, 720f - y)

    /** A tap on the middle of an actor of the current screen's stage. */
    fun tapActor(actor: Actor) {
        val p = actor.localToStageCoordinates(Vector2(actor.width / 2, actor.height / 2))
        tapWorld(p.x, p.y)
    }

    /** A tap on the middle of the board cell (x, y), as Piece places it. */
    fun tapPiece(x: Int, y: Int) = tapWorld(10 + (x - 1) * 72f + 35, 10 + (y - 1) * 78f + 38)

    /** The message boxes on the current screen's stage. */
    fun boxes(): List<MessageBox> = screen.get<Stage>("stage").actors.filterIsInstance<MessageBox>()

    /** From the menu: taps a mode button ("classicButton", "timeTrialButton", "campaignButton"), then face button n. */
    fun startGame(modeButton: String, face: Int = 0) {
        val menu = screen
        tapActor(menu.get(modeButton))
        tapActor(menu.get<List<Actor>>("typeButtons")[face])
        waitForPlay()
    }

    /** Draws frames until the game screen's level title has gone and play has begun. */
    fun waitForPlay() = until { screen.get<Any>("currentSate").toString() == "play" }
}

/** Replaces the loaded sounds by recorders of each play's sound index and volume. */
fun recordSounds(): MutableList<Pair<Int, Float>> {
    val played = mutableListOf<Pair<Int, Float>>()
    val sounds = Assets.instance.assetSounds.gameSounds
    // Only play(volume) is recorded; play returns a long, so long methods get 0L and all others
    // null.
    for (i in sounds.indices) sounds[i] = Proxy.newProxyInstance(Sound::class.java.classLoader, arrayOf(Sound::class.java)) { _, method, args ->
        if (method.name == "play" && args?.size == 1) played.add(i to args[0] as Float)
        if (method.returnType == Long::class.javaPrimitiveType) 0L else null
    } as Sound
    return played
}

/** The game's preferences, to prepare a saved state before a start. */
fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences(Constans.GAME_PREF, Context.MODE_PRIVATE)

/** The live pieces of a game screen's board. */
fun livePieces(screen: Any) = screen.get<List<List<Piece>>>("pieceList").flatten().filter { !it.isGone() }

/** Sets every face to a pattern with no move at all, then gives each listed pair the face of its first cell. */
fun deadBoard(screen: Any, vararg pairs: IntArray): List<List<Piece>> {
    val board = screen.get<List<List<Piece>>>("pieceList")
    // Face = cell index mod 36, so each face appears four times; for example, (1,1) and (5,3) both
    // get 0.
    for (x in 1..16) for (y in 1..9) board[x][y].typeFace = ((x - 1) + 16 * (y - 1)) % 36
    // Each array is x1, y1, x2, y2; the second cell takes the first cell's face.
    for ((x1, y1, x2, y2) in pairs) board[x2][y2].typeFace = board[x1][y1].typeFace
    return board
}

/** Empties the board but for one pair of equal faces at (1,1) and (2,1), so that its match clears the board. */
fun lastPair(screen: Any) {
    val board = screen.get<List<List<Piece>>>("pieceList")
    for (x in 1..16) for (y in 1..9) board[x][y].setState(4)
    // The face region is set too, so the piece draws as face 0.
    for (x in 1..2) board[x][1].apply { setState(0); typeFace = 0; setFaceRegion(screen.get<List<TextureRegion>>("pieceRgList")[0]) }
    // With remainPiece at 2, this pair's match counts as clearing the board.
    screen.set("remainPiece", 2)
}

/** Two equal faces that the screen's own path search joins. */
fun routablePair(screen: Any): List<Piece> {
    // Private members are found by name as strings, so renaming them breaks tests only when they
    // run.
    val isRouted = screen.javaClass.getDeclaredMethod("isRouted", Piece::class.java, Piece::class.java).apply { isAccessible = true }
    val live = livePieces(screen)
    // Returns the first pair found; the check runs over every ordered pair of live pieces.
    for (a in live) for (b in live) if (a !== b && a.typeFace == b.typeFace && isRouted.invoke(screen, a, b) as Boolean) return listOf(a, b)
    error("no move on the board")
}

/** Whether the screen's own check finds a move left on the board. */
fun hasMoves(screen: Any) = screen.javaClass.getDeclaredMethod("remainMoves").apply { isAccessible = true }.invoke(screen) as Boolean

/** A private field of the game's own objects, read as tests prepare or check their state. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.get(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun Any.set(name: String, value: Any?) {
    val field = javaClass.getDeclaredField(name).apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    field.set(this, if (value is String && field.type.isEnum) java.lang.Enum.valueOf(field.type as Class<out Enum<*>>, value) else value)
}

/** Every label with text inside a group, nested tables included. */
fun labels(group: Group): List<Label> = group.children.flatMap {
    when (it) {
        is Label -> listOf(it).filter { label -> label.text.isNotEmpty() }
        is Group -> labels(it)
        else -> emptyList()
    }
}

fun texts(group: Group) = labels(group).map { it.text.toString() }
