/*
 * Every change goes through copy() on the settings value, so Compose sees a new object and
 * recomposes everything that reads it. The update methods change only memory, so a caller must
 * call saveSettings afterwards. activateApp, expireApp and decrementTrialCount save on their own.
 */
package com.prisarix.powertripalert.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prisarix.powertripalert.utils.ActivationChecker
import com.prisarix.powertripalert.utils.DeviceUtils
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds the app's settings as Compose state and keeps them as JSON in the app's SharedPreferences.
 */
class SettingsViewModel : ViewModel() {
    var settings by mutableStateOf(SettingsData())
        private set

    fun loadSettings(context: Context) {
        // Without a stored string the defaults stay; a stored string replaces the whole settings
        // value.
        prefs(context).getString(KEY, null)?.let { settings = Json.decodeFromString<SettingsData>(it) }
    }

    fun saveSettings(context: Context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY, Json.encodeToString(settings)).apply()
    }

    fun activateApp(context: Context) {
        settings = settings.copy(isActivated = true)
        saveSettings(context)
    }

    /** An expired app is not activated and has no trial left, so it is no longer usable. */
    fun expireApp(context: Context) {
        settings = settings.copy(isActivated = false, trialCount = 0)
        saveSettings(context)
    }

    /**
     * Example: an app that is not activated, with trialCount 1, is usable; with 0 it is not.
     */
    fun isAppUsable(): Boolean = settings.isActivated || settings.trialCount > 0

    /** On the trial, one alert less; the last one reports the device to the purchase server. */
    fun decrementTrialCount(context: Context) {
        // An activated app, or a trial already at 0, is left alone, so the count never goes below
        // 0.
        if (settings.isActivated || settings.trialCount <= 0) return
        settings = settings.copy(trialCount = settings.trialCount - 1)
        saveSettings(context)
        // Example: trialCount 1 becomes 0 and is saved, then the expiry report runs in
        // viewModelScope, so it stops if the view model is cleared.
        if (settings.trialCount == 0) {
            val deviceId = DeviceUtils.getDeviceId(context)
            viewModelScope.launch { ActivationChecker.notifyExpired(context, deviceId) }
        }
    }

    fun updateSmsContent(content: String) {
        settings = settings.copy(smsContent = content)
    }

    fun updatePowerResumeContent(content: String) {
        settings = settings.copy(powerResumeContent = content)
    }

    fun addPhoneNumber(number: String) {
        // Duplicates aren't checked, so the same number can be stored twice.
        settings = settings.copy(phoneNumbers = settings.phoneNumbers + number)
    }

    fun removePhoneNumber(number: String) {
        // List minus removes only the first matching entry.
        settings = settings.copy(phoneNumbers = settings.phoneNumbers - number)
    }

    fun updateEnableCalls(enabled: Boolean) {
        settings = settings.copy(enableCalls = enabled)
    }

    fun updateEnableSoundAlert(enabled: Boolean) {
        settings = settings.copy(enableSoundAlert = enabled)
    }

    fun updateAlertSoundUri(uri: String) {
        settings = settings.copy(alertSoundUri = uri)
    }

    fun updateActivationKey(key: String) {
        settings = settings.copy(activationKey = key)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val PREFS = "settings"
        const val KEY = "settings_data"
    }
}
