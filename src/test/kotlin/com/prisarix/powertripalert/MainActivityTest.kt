/*
 * Robolectric check that launching the app on a validated network shows the main screen. It waits
 * for the power image before reading the other on-screen texts.
 */
package com.prisarix.powertripalert

import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun close() = closeActivities()

    @Test
    fun startShowsTheMainScreen() {
        validatedNetwork()
        val activity = startMainActivity()
        waitUntil { "Power Status" in screenTexts(activity) }
        assertTrue(screenTexts(activity).containsAll(listOf("Northwind Logo", "Northwind Power Outage", "Settings")))
    }
}
