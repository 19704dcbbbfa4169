/*
 * A function object that a text field can take as its onValueChange, storing the cut-off SMS text
 * on every keystroke.
 */
package com.prisarix.powertripalert.settings

import android.content.Context

internal class SmsContentChangeHandler(
    private val viewModel: SettingsViewModel,
    private val context: Context
) : (String) -> Unit {
    /**
     * The update must come before the save so the stored settings include this edit.
     */
    override fun invoke(it: String) {
        viewModel.updateSmsContent(it)
        viewModel.saveSettings(context)
    }
}
