package com.prirario.core

import android.view.MotionEvent
import Screen.MenuScreen
import com.badlogic.gdx.Screen
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.graphics.GL20
import com.prirario.stubs.Renderer
import org.robolectric.Robolectric
import javax.microedition.khronos.opengles.GL10

/**
 * Plays the GLSurfaceView's part for AndroidLauncher under Robolectric: it hands libGDX the
 * renderer stand-in, makes the surface calls, draws frames and delivers taps in screen pixels.
 */
class HostDriver {
    val launcher: AndroidLauncher = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
    private val graphics = launcher.graphics as AndroidGraphics
    private val gl = Renderer.create()

    init {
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
        do { frame(); Thread.sleep(15) } while (System.currentTimeMillis() < end)
    }

    /** Draws frames until the condition holds, or fails after the given time. */
    fun until(millis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $millis ms" }
            frame(); Thread.sleep(15)
        }
    }

    /** Starts the game and draws frames until the menu shows. */
    fun toMenu(): HostDriver = apply { until { screen is MenuScreen }; run(100) }

    /** A tap at 1280x720 screen pixels, y down. */
    fun tap(x: Float, y: Float) {
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val time = android.os.SystemClock.uptimeMillis()
            graphics.view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            frame()
        }
        frame()
    }

    /** A tap at world coordinates, y up, as the screens place their actors. */
    fun tapWorld(x: Float, y: Float) = tap(x, 720f - y)
}
