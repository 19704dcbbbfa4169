package com.prisarix.powertripalert

import android.content.Intent
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start, not a test: launches MainActivity under Robolectric, on a phone that is online and
 * on its charger, and prints what the first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        validatedNetwork()
        appContext.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        val activity = startMainActivity()
        awaitStartUp(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("=== Power Trip Alert: first screen ===")
        if (dialog != null) {
            println("Dialog: ${shadowOf(dialog).title}")
            println(shadowOf(dialog).message)
        } else {
            screenTexts(activity).forEach(::println)
        }
    }
}
