/*
 * As a no-argument callback, removes one stored phone number through the view model, then persists
 * the settings.
 */
package com.prisarix.powertripalert.settings

import android.content.Context

class RemovePhoneNumberAction(
    private val viewModel: SettingsViewModel,
    private val number: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.removePhoneNumber(number)
        // Runs after the removal, so the saved settings no longer hold this number.
        viewModel.saveSettings(context)
    }
}
