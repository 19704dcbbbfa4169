/*
 * Renders the add-number entry of a settings list: an outlined text field bound to newPhoneNumber,
 * a Save button beside it, a fixed hint about the number format, and an extra error line.
 * newPhoneNumber and showError are shared with NewPhoneNumberChangeHandler, which receives every
 * edit, and with AddPhoneNumberClickHandler, which handles Save together with the view model and
 * context. Because the field reads both state values here, the item recomposes whenever either
 * handler changes them.
 */
package com.prisarix.powertripalert.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The composable content of the add-number list item; call it from the item lambda with the
 * item's LazyItemScope.
 */
class PhoneNumberItemContent(
    private val newPhoneNumber: MutableState<String>,
    private val showError: MutableState<Boolean>,
    private val textFieldColors: TextFieldColors,
    private val viewModel: SettingsViewModel,
    private val context: Context
) {

    /**
     * The item lambda's LazyItemScope arrives here as the itemScope parameter.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The Column stacks the input row, then the hint, then the optional error text.
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Inside the Row, weight(1f) lets the field take all the width left after the
                // button and its 8dp start padding.
                OutlinedTextField(
                    value = newPhoneNumber.value,
                    onValueChange = remember(newPhoneNumber, showError) {
                        // Keying remember on both state holders keeps one handler instance across
                        // recompositions; a new one is made only when different holders are passed
                        // in.
                        NewPhoneNumberChangeHandler(newPhoneNumber, showError)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Add Phone Number") },
                    supportingText = if (showError.value) { { Text("Please enter a valid phone number") } } else null,
                    isError = showError.value,
                    colors = textFieldColors
                )
                // This handler is not wrapped in remember, so every recomposition builds a new
                // instance from the current view model, context and states.
                Button(
                    onClick = AddPhoneNumberClickHandler(viewModel, context, newPhoneNumber, showError),
                    modifier = Modifier.padding(start = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Save", color = MaterialTheme.colorScheme.onPrimary)
                }
            }
            
            // The hint is shown in every state, with or without an error.
            Text(
                text = "The mobile number must include the country code (e.g., +6591234567). Ensure your SIM card plan supports SMS and voice calls and has sufficient credit to send messages and make calls.",
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
            )
            
            // When showError is true the error appears twice, once as the field's supporting text
            // and once here with the length rule.
            if (showError.value) {
                Text(
                    text = "Please enter a valid phone number (8-15 digits, can start with +)",
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
