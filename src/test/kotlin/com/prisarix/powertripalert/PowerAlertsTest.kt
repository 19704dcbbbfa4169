/*
 * Robolectric tests that drive MainActivity with power broadcasts and check the SMS sent, the
 * calls started, the alarm player and the power image. Before each start, settings are stored
 * through a fresh SettingsViewModel so MainScreen loads them. Timed steps are checked by idling
 * between assertions. The network is reported as validated before every test, and every
 * MediaPlayer created is collected so tests can check the alarm's state.
 */
package com.prisarix.powertripalert

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.prisarix.powertripalert.settings.SettingsViewModel
import com.prisarix.powertripalert.utils.NetworkUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PowerAlertsTest {
    /**
     * This URI is registered with a 60,000 ms duration so the shadow player can prepare and play
     * it.
     */
    private val sound = Uri.parse("content://media/internal/audio/media/9")
    private val players = mutableListOf<MediaPlayer>()
    /**
     * A getter, so each use fetches the shadow of the current SmsManager.
     */
    private val sms get() = shadowOf(appContext.getSystemService(SmsManager::class.java))

    @Before
    fun phoneOnline() {
        validatedNetwork()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(appContext, sound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun close() = closeActivities()

    /**
     * Only the numbers, switches and sound URI are set; other fields, including the message texts
     * and trial count, keep their defaults.
     */
    private fun saveSettings(calls: Boolean = false, soundAlert: Boolean = false, vararg numbers: String) =
        SettingsViewModel().run {
            numbers.forEach(::addPhoneNumber)
            updateEnableCalls(calls)
            updateEnableSoundAlert(soundAlert)
            updateAlertSoundUri(sound.toString())
            saveSettings(appContext)
        }

    private fun start(): MainActivity = startMainActivity().also(::awaitStartUp)

    /**
     * The 100 ms idle gives the receiver and recomposition time to run before any assertion.
     */
    private fun power(connected: Boolean) {
        appContext.sendBroadcast(Intent(if (connected) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        idle(100)
    }

    /**
     * Only the last SMS is kept, so with several numbers this is the final recipient.
     */
    private fun lastSms() = sms.lastSentTextMessageParams?.let { it.destinationAddress to it.text }

    /** Counts the icon's pixels that are mostly green and mostly red. */
    private fun greenAndRed(activity: ComponentActivity): Pair<Int, Int> {
        val view = activity.window.decorView
        // The whole window is drawn, so green or red anywhere on screen counts too.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.count { Color.green(it) > 120 && Color.red(it) < 100 && Color.blue(it) < 100 } to
            pixels.count { Color.red(it) > 150 && Color.green(it) < 100 && Color.blue(it) < 100 }
    }

    @Test
    fun powerImageFollowsTheBatteryAtStartAndEachPlugEvent() {
        // MainScreen's start-up check reads this sticky battery intent.
        appContext.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val activity = start()
        idle(100)
        assertTrue(greenAndRed(activity).let { (green, red) -> green > 0 && red == 0 })
        power(connected = false)
        assertTrue(greenAndRed(activity).let { (green, red) -> red > 0 && green == 0 })
        power(connected = true)
        assertTrue(greenAndRed(activity).let { (green, red) -> green > 0 && red == 0 })
    }

    @Test
    fun aCutTextsCallsInTurnAndSoundsTheAlarmOncePerOutage() {
        saveSettings(calls = true, soundAlert = true, "+6591234567", "+6598765432")
        val activity = start()
        val started = shadowOf(activity).apply { clearNextStartedActivities() }
        power(connected = false)
        // SMS go out in list order, so the last one went to the second number.
        assertEquals("+6598765432" to "Power Cut Off", lastSms())
        assertTrue(players.single().isLooping && players.single().isPlaying)
        // This alert lowers the default trial count by one, to 4.
        assertEquals(4, savedSettings().trialCount)

        fun next() = started.nextStartedActivity?.let { it.action to it.dataString }
        // The timeline the test expects: the first call at once, a home intent after 10,000 ms,
        // the second call 5,000 ms later, its home intent 10,000 ms after that, then nothing for
        // 30,000 ms.
        assertEquals(Intent.ACTION_CALL to "tel:+6591234567", next())
        idle(9_800)
        assertNull(next())
        idle(200)
        assertEquals(Intent.ACTION_MAIN to null, next())
        idle(4_800)
        assertNull(next())
        idle(200)
        assertEquals(Intent.ACTION_CALL to "tel:+6598765432", next())
        idle(10_000)
        assertEquals(Intent.ACTION_MAIN to null, next())
        idle(30_000)
        assertNull(next())

        sms.clearLastSentTextMessageParams()
        // A second unplug without a replug is skipped entirely, so no SMS is sent and no trial is
        // used.
        power(connected = false)
        assertNull(lastSms())
        assertEquals(4, savedSettings().trialCount)
    }

    @Test
    fun powerBackAfterACutTextsTheResumeAndStopsTheAlarm() {
        saveSettings(soundAlert = true, numbers = arrayOf("+6591234567"))
        start()
        // A replug before any cut sends no resume text, because the resume flag starts true.
        power(connected = true)
        assertNull(lastSms())

        power(connected = false)
        power(connected = true)
        assertEquals("+6591234567" to "Power resume back", lastSms())
        // The same player that the cut started has now stopped.
        assertFalse(players.single().isPlaying)
    }

    @Test
    fun tappingTheOffImageSilencesTheAlarm() {
        saveSettings(soundAlert = true, numbers = arrayOf("+6591234567"))
        val activity = start()
        power(connected = false)
        assertTrue(players.single().isPlaying)
        click(activity, "Power Status")
        assertFalse(players.single().isPlaying)
    }

    @Test
    fun theTrialEndsAfterFiveAlertsAndTheNextStartIsExpired() {
        setDeviceId("trial-device")
        saveSettings(numbers = arrayOf("+6591234567"))
        start()
        // Five cut and replug cycles use up the trial, so the sixth cut no longer passes the
        // usability gate.
        repeat(5) {
            power(connected = false)
            power(connected = true)
        }
        sms.clearLastSentTextMessageParams()
        power(connected = false)
        assertNull(lastSms())
        assertEquals(0, savedSettings().trialCount)

        // Waits until the server side reports this device as expired; a restart then shows the
        // expired-licence dialog.
        waitUntil { standIn("/purchase/check.php?app_name=power&device_id=trial-device") == "expired" }
        closeActivities()
        start()
        assertEquals("License Expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title)
    }

    @Test
    fun internetRetryAnswersAtOnceOnlineAndFalseAfterItsAttemptsOffline() {
        assertTrue(NetworkUtils.retryInternetCheck(appContext, maxAttempts = 1))
        val cm = appContext.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Removing the active network's capabilities makes the phone look offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertFalse(NetworkUtils.retryInternetCheck(appContext, maxAttempts = 2))
    }

    @Test
    fun chargingIndicatorIsGreenWhenChargingAndRedWhenNot() {
        for (charging in listOf(true, false)) {
            // ChargingIndicator is rendered alone in a bare activity, so the colours counted are
            // only its own.
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { ChargingIndicator(isCharging = charging) }
            idle(100)
            val (green, red) = greenAndRed(activity)
            assertTrue(if (charging) green > 0 && red == 0 else red > 0 && green == 0)
        }
    }
}
