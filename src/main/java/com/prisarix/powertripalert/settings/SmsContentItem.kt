/*
 * Renders the SMS message text as an outlined text field in a lazy list item. Its value is read
 * from the view model's settings, and each edit goes to SmsContentChangeHandler with the view
 * model and context.
 */
package com.prisarix.powertripalert.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.prisarix.powertripalert.R

internal class SmsContentItem(
    private val viewModel: SettingsViewModel,
    private val textFieldColors: TextFieldColors,
    private val context: Context
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        with(item) {
            val settings = viewModel.settings

            // The offset draws the field 40dp higher, 10dp more than the power-resume field,
            // without changing the space it takes in the list layout.
            OutlinedTextField(
                value = settings.smsContent,
                onValueChange = SmsContentChangeHandler(viewModel, context),
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-40).dp),
                label = { Text(stringResource(id = R.string.sms_content)) },
                colors = textFieldColors
            )
        }
    }
}
