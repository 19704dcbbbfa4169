package com.prisarix.powertripalert.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * This class is responsible for handling the onValueChange event for adding a new phone number in the settings.
 *
 * @param newPhoneNumberState A mutable state that holds the new phone number.
 * @param showErrorState A mutable state that indicates whether an error should be shown.
 */
internal class NewPhoneNumberChangeHandler(
    private var newPhoneNumberState: MutableState<String>,
    private var showErrorState: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * These delegates read and write the passed-in states, so assignments here recompose whatever
     * observes them.
     */
    private var newPhoneNumber by newPhoneNumberState
    private var showError by showErrorState

    /**
     * This function is triggered when the onValueChange event occurs.
     * It updates the new phone number and hides the error message.
     *
     * @param it The new value of the phone number.
     */
    override fun invoke(it: String) {
        newPhoneNumber = it
        // Any edit hides the error, which stays hidden until the next failed add.
        showError = false
    }
}
