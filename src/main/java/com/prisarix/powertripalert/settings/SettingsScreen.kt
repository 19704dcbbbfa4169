/*
 * Builds the settings list and writes each change to storage as soon as it is made. The switches
 * and the sound picker call a view model update method and then saveSettings, so the stored JSON
 * always includes the last edit. The alarm sound comes back through an activity result. Activation
 * waits on a licence check in a coroutine before the key is stored.
 */
package com.prisarix.powertripalert.settings

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prisarix.powertripalert.SoundAlertManager
import com.prisarix.powertripalert.utils.DeviceUtils
import com.prisarix.powertripalert.utils.LicenseValidator
import kotlinx.coroutines.launch

/**
 * The settings screen: message contents, phone numbers, calls, the sound alert and the activation
 * key. Every change is saved at once. Back, or the back key, returns to the main screen.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This manager is separate from MainScreen's and is used here only for Test Sound.
    val soundAlertManager = remember { SoundAlertManager(context) }
    // Taken once here and shared by every field on the screen.
    val textFieldColors = OutlinedTextFieldDefaults.colors()
    // Passed as state holders rather than values, so the phone number item can both read and set
    // them.
    val newPhoneNumber = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    // Seeded from the stored key on first composition only; later changes to the stored key don't
    // reset what the field shows.
    var activationKey by remember { mutableStateOf(viewModel.settings.activationKey) }
    // Set when a check fails and cleared on the next edit, so the error stays until the user types
    // again.
    var keyRefused by remember { mutableStateOf(false) }
    val soundPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        @Suppress("DEPRECATION")
        val uri = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Cancelling, or a result with no picked URI, leaves the stored sound unchanged.
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            viewModel.updateAlertSoundUri(uri.toString())
            // Saved right after the update so the stored JSON includes the new URI.
            viewModel.saveSettings(context)
        }
    }

    // The system back key leaves the same way as the arrow button.
    BackHandler(onBack = onBack)

    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                    Text("Settings", style = MaterialTheme.typography.titleLarge)
                }
            }
            // The two content fields draw themselves up by 40 and 30 dp; this spacer makes room.
            item { Spacer(Modifier.height(40.dp)) }
            // Each content item is built whenever its row composes and is then called with the
            // item scope.
            item { SmsContentItem(viewModel, textFieldColors, context).invoke(this) }
            item { PowerResumeContentItem(viewModel, textFieldColors, context).invoke(this) }
            item { PhoneNumberItemContent(newPhoneNumber, showError, textFieldColors, viewModel, context)(this) }
            // One row per stored number; each delete button gets an action built for that row's
            // number.
            items(viewModel.settings.phoneNumbers) { number ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(number, modifier = Modifier.weight(1f))
                    IconButton(onClick = RemovePhoneNumberAction(viewModel, number, context)) {
                        Icon(Icons.Default.Delete, contentDescription = "Remove $number")
                    }
                }
            }
            item {
                // The switch shows the stored value, and each toggle updates and saves at once.
                SettingSwitch("Enable Calls", viewModel.settings.enableCalls) {
                    viewModel.updateEnableCalls(it)
                    viewModel.saveSettings(context)
                }
            }
            item {
                SettingSwitch("Enable Sound Alert", viewModel.settings.enableSoundAlert) {
                    viewModel.updateEnableSoundAlert(it)
                    viewModel.saveSettings(context)
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        soundPicker.launch(
                            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Alarm Sound")
                        )
                    }) { Text("Choose Alarm Sound") }
                    // Plays whatever sound URI is stored right now, which the picker may just have
                    // changed.
                    Button(onClick = { soundAlertManager.playTestSound(viewModel.settings.alertSoundUri) }) {
                        Text("Test Sound")
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = activationKey,
                    onValueChange = {
                        activationKey = it
                        keyRefused = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Activation Key") },
                    supportingText = if (keyRefused) { { Text("Invalid activation key") } } else null,
                    isError = keyRefused,
                    colors = textFieldColors
                )
            }
            item {
                // The key is stored and the app activated only when the licence server accepts it.
                Button(onClick = {
                    scope.launch {
                        // The check runs in a coroutine; a null device id from DeviceUtils is
                        // passed on as it is.
                        if (LicenseValidator.validateLicense(DeviceUtils.getDeviceId(context), activationKey)) {
                            viewModel.updateActivationKey(activationKey)
                            // updateActivationKey does not save by itself; activateApp's save
                            // stores the key and the activated flag together.
                            viewModel.activateApp(context)
                        } else {
                            // A refused key is not stored, and the field keeps the typed text.
                            keyRefused = true
                        }
                    }
                }) { Text(if (viewModel.settings.isActivated) "Activated" else "Activate") }
            }
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the touch target. The Switch has no handler of its own, so it only shows
    // state and a tap is not handled twice.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
