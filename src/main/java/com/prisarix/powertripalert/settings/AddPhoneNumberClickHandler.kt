package com.prisarix.powertripalert.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * This class is responsible for handling the click event of adding a phone number in the settings screen.
 * It validates the phone number and if valid, adds it to the viewModel and saves the settings.
 *
 * @property viewModel The SettingsViewModel instance.
 * @property context The Context instance.
 * @property newPhoneNumberState The state of the new phone number.
 * @property showErrorState The state of the error display.
 */
internal class AddPhoneNumberClickHandler(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private var newPhoneNumberState: MutableState<String>,
    private var showErrorState: MutableState<Boolean>
) : () -> Unit {
    private var newPhoneNumber by newPhoneNumberState
    private var showError by showErrorState

    /**
     * This function is called when the 'Add Phone Number' button is clicked.
     * It validates the phone number, adds it to the viewModel if valid, and saves the settings.
     */
    override fun invoke() {
        // Surrounding whitespace is neither checked nor stored.
        val trimmedPhoneNumber = newPhoneNumber.trim()
        // Accepts 8 to 15 digits with an optional leading plus: "+4712345678" passes, while
        // "1234567" and "123-456-789" fail.
        val phoneRegex = "^\\+?[0-9]{8,15}$".toRegex()
        if (phoneRegex.matches(trimmedPhoneNumber)) {
            viewModel.addPhoneNumber(trimmedPhoneNumber)
            viewModel.saveSettings(context)
            // The field is cleared only on success. On failure the text is kept so it can be
            // corrected.
            newPhoneNumber = ""
            showError = false
        } else {
            showError = true
        }
    }
}
