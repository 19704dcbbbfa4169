package com.prisarix.powertripalert

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.prisarix.powertripalert.utils.ActivationChecker
import com.prisarix.powertripalert.utils.VersionChecker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupChecksTest {
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle(0)
    }

    @After
    fun close() = closeActivities()

    @Test
    fun noInternetDialogExitsOrRetries() {
        val first = startMainActivity()
        assertEquals("No Internet Connection", shadowOf(dialog()).title)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(first.isFinishing)

        ShadowAlertDialog.reset()
        val second = launchMainActivity()
        validatedNetwork()
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { "Power Status" in screenTexts(second.get()) }
    }

    @Test
    fun activatedDeviceIsSavedAndStartsOfflineNextTime() {
        setDeviceId("paid-device")
        standIn("/stub/paid?device_id=paid-device")
        validatedNetwork()
        awaitStartUp(startMainActivity())
        assertTrue(savedSettings().isActivated)

        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        val offline = startMainActivity()
        waitUntil { "Power Status" in screenTexts(offline) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun expiredDeviceShowsLicenseExpired() {
        setDeviceId("expired-device")
        runBlocking { ActivationChecker.notifyExpired(appContext, "expired-device") }
        validatedNetwork()
        val activity = startMainActivity()
        awaitStartUp(activity)
        assertEquals("License Expired", shadowOf(dialog()).title)
        assertEquals(0, savedSettings().trialCount)
        assertFalse(savedSettings().isActivated)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerVersionRequiresAnUpdate() {
        validatedNetwork()
        standIn("/stub/version?set=3.8")
        try {
            val activity = startMainActivity()
            awaitStartUp(activity)
            assertEquals("Update Required", shadowOf(dialog()).title)
            assertFalse("Power Status" in screenTexts(activity))
        } finally {
            standIn("/stub/version?set=3.7")
        }
    }

    @Test
    fun updateIsRequiredOnlyAboveTheAppsVersion() {
        assertTrue(VersionChecker.isUpdateRequired("Version 3.8"))
        assertTrue(VersionChecker.isUpdateRequired("3.8"))
        assertTrue(VersionChecker.isUpdateRequired("Version 3.10"))
        assertFalse(VersionChecker.isUpdateRequired("Version 3.7"))
        assertFalse(VersionChecker.isUpdateRequired("3.6"))
        assertFalse(VersionChecker.isUpdateRequired("<html>error</html>"))
    }

    @Test
    fun setUpAsksForMissingPermissionsAndToastsWhenGranted() {
        validatedNetwork()
        val activity = startMainActivity()
        awaitStartUp(activity)
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = listOf(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(permissions, request.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals("Permissions granted", ShadowToast.getTextOfLatestToast())

        val next = startMainActivity()
        awaitStartUp(next)
        assertNull(shadowOf(next).lastRequestedPermission)
    }
}
