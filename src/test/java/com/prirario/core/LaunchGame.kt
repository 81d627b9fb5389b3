package com.prirario.core

import Screen.MenuScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start example: `mvn -q test -Dtest=LaunchGame -Dtaps="x,y x,y"` starts the game, waits for
 * the menu, then plays each tap (1280x720 screen pixels, y down) and prints the screen shown and
 * the game's log after it.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchGame {
    private var logged = 0

    @Test
    fun launch() {
        val driver = HostDriver().toMenu()
        report(driver, "started")
        // Without the property there are no taps, only the start report.
        for (tap in System.getProperty("taps", "").split(" ").filter { it.isNotBlank() }) {
            // Each tap is "x,y", for example "640,360"; a tap with no comma fails to destructure
            // and throws.
            val (x, y) = tap.split(",").map { it.trim().toFloat() }
            driver.tap(x, y)
            driver.run(1500)
            report(driver, "tap $x,$y")
        }
    }

    private fun report(driver: HostDriver, what: String) {
        val screen = driver.screen
        val state = if (screen is MenuScreen) " (" + screen.javaClass.getDeclaredField("currentState").apply { isAccessible = true }.get(screen) + ")" else ""
        println("$what -> ${screen.javaClass.simpleName}$state")
        val logs = ShadowLog.getLogs()
        // logged counts the lines already printed, so each report shows only the new ones.
        logs.drop(logged).forEach { println("  ${it.tag}: ${it.msg}") }
        logged = logs.size
    }
}
