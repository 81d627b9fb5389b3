package com.prirario.core

import Screen.MenuScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheMenuAfterLoading() {
        val driver = HostDriver()
        driver.toMenu()
        assertTrue(driver.screen is MenuScreen)
    }
}
