package com.prisarix.powertripalert

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import com.prisarix.powertripalert.settings.SettingsData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsScreenTest {
    private lateinit var activity: MainActivity

    @Before
    fun openSettings() {
        validatedNetwork()
        activity = startMainActivity()
        awaitStartUp(activity)
        click(activity, "Settings")
        waitUntil { "SMS Content" in screenTexts(activity) }
    }

    @After
    fun close() = closeActivities()

    @Test
    fun backButtonAndBackKeyReturnToTheMainScreen() {
        click(activity, "Back")
        waitUntil { "Power Status" in screenTexts(activity) }
        click(activity, "Settings")
        waitUntil { "SMS Content" in screenTexts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { "Power Status" in screenTexts(activity) }
    }

    @Test
    fun contentEditsAreSavedAndANewStartLoadsThem() {
        typeInto(activity, "SMS Content", "Mains down")
        typeInto(activity, "Power Resume Content", "Mains back")
        assertEquals("Mains down", savedSettings().smsContent)
        assertEquals("Mains back", savedSettings().powerResumeContent)

        closeActivities()
        val next = startMainActivity()
        awaitStartUp(next)
        click(next, "Settings")
        waitUntil { "Mains down" in screenTexts(next) && "Mains back" in screenTexts(next) }
    }

    @Test
    fun storedJsonLackingAFieldTakesItsDefault() {
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("settings_data", """{"smsContent":"Cut"}""").commit()
        assertEquals(SettingsData(smsContent = "Cut"), savedSettings())
    }

    @Test
    fun phoneNumbersAreCheckedTrimmedSavedAndRemoved() {
        val error = "Please enter a valid phone number (8-15 digits, can start with +)"
        for (bad in listOf("1234567", "123-456-789", "+1234567890123456")) {
            typeInto(activity, "Add Phone Number", bad)
            click(activity, "Save")
            assertTrue(bad, error in screenTexts(activity))
        }
        typeInto(activity, "Add Phone Number", " +6591234567 ")
        assertFalse(error in screenTexts(activity))
        click(activity, "Save")
        typeInto(activity, "Add Phone Number", "12345678")
        click(activity, "Save")
        assertEquals(listOf("+6591234567", "12345678"), savedSettings().phoneNumbers)
        assertFalse(error in screenTexts(activity))

        click(activity, "Remove +6591234567")
        assertEquals(listOf("12345678"), savedSettings().phoneNumbers)
        assertFalse("+6591234567" in screenTexts(activity))
    }

    @Test
    fun switchesAndTheAlarmSoundAreSaved() {
        click(activity, "Enable Calls")
        click(activity, "Enable Sound Alert")
        assertTrue(savedSettings().enableCalls && savedSettings().enableSoundAlert)

        click(activity, "Choose Alarm Sound")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val sound = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        assertEquals(sound.toString(), savedSettings().alertSoundUri)

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        click(activity, "Test Sound")
        assertTrue(players.single().isPlaying)
    }

    @Test
    fun aKeyTheLicenceServerRefusesActivatesNothing() {
        typeInto(activity, "Activation Key", "ABCD-1234")
        click(activity, "Activate")
        waitUntil { "Invalid activation key" in screenTexts(activity) }
        assertFalse(savedSettings().isActivated)
        assertEquals("", savedSettings().activationKey)
    }
}
