/*
 * Shows whether the phone is on external power and sends the configured alerts on each unplug or
 * replug. A battery check at start sets the image. After that, a broadcast receiver that lives as
 * long as the screen follows plug events. The cut-off and resume flags are held in composition
 * state, so each outage triggers one set of alerts and one resume message. Phone numbers, texts
 * and switches are read from the view model's current settings when each event arrives, not when
 * the receiver is created.
 */
package com.prisarix.powertripalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.telephony.SmsManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prisarix.powertripalert.components.Header
import com.prisarix.powertripalert.settings.SettingsViewModel
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
        onSettingsClick: () -> Unit,
        viewModel: SettingsViewModel = viewModel()
    ) {
        // The context is read on each composition, and the DisposableEffect below registers its
        // receiver again whenever this context changes.
        val context = LocalContext.current
        // Both managers are remembered, so each keeps one instance across recompositions. The
        // sound manager that starts an alert is therefore the same one that later stops it.
        val callManager = remember { CallManager(context) }
        val soundAlertManager = remember { SoundAlertManager(context) }
        val scope = rememberCoroutineScope()
        // Shows the "on" image until the initial battery check below replaces this value.
        var isCharging by remember { mutableStateOf(true) }
        // Set only after a cut-off alert completes; while it is true, further unplug events send
        // nothing.
        var powerCutOffSmsSent by remember { mutableStateOf(false) }
        // Starts true so that a POWER_CONNECTED arriving before any disconnect alert sends no
        // resume SMS. The two flags alternate, so a resume message only ever follows a cut-off
        // alert.
        var powerResumeSmsSent by remember { mutableStateOf(true) } // Initialize as true since we start with power connected
    
        // Load settings and check initial power state when composable is first created
        LaunchedEffect(Unit) {
            // Settings are loaded before the initial power check, but the receiver can fire before
            // loading finishes.
            viewModel.loadSettings(context)
            
            // Check initial power state
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // When registerReceiver returns no sticky intent, status becomes -1, which matches
            // neither case below, so the image shows off.
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // Only CHARGING and FULL count as powered; a plugged phone that reports NOT_CHARGING,
            // for example, shows the off image until the next plug event.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
                        status == BatteryManager.BATTERY_STATUS_FULL
        }
    
        // Register power connection receiver
        DisposableEffect(context) {
            // onReceive runs on the main thread, so the flags and isCharging it writes are the
            // same state the UI reads.
            val powerConnectionReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A null intent or any other action falls through and changes nothing.
                    when (intent?.action) {
                        // A connect while the resume flag is true, as at start or after an unplug
                        // that sent nothing, changes only the image.
                        Intent.ACTION_POWER_CONNECTED -> {
                            // Once this block has run, the flags are reset here even if sending
                            // threw. A failed resume SMS is therefore not retried on the next
                            // connect.
                            if (!powerResumeSmsSent) {
                                try {
                                    // If the service is null, the loop sends nothing and no error
                                    // is shown.
                                    val smsManager = context?.getSystemService(SmsManager::class.java)
                                    // One SMS goes to each stored number, in list order; with no
                                    // numbers nothing is sent, yet the flags below still flip.
                                    viewModel.settings.phoneNumbers.forEach { number ->
                                        smsManager?.sendTextMessage(
                                            number,
                                            null,
                                            viewModel.settings.powerResumeContent,
                                            null,
                                            null
                                        )
                                    }
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        context,
                                        "Failed to send power resume SMS: ${e.message}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                soundAlertManager.stopAlert()
                                powerResumeSmsSent = true
                                // Each completed block sets one flag and clears the other, so from
                                // the start state exactly one of them is always true.
                                powerCutOffSmsSent = false
                            }
                            // The image follows the plug state on every event, whether or not a
                            // message was sent.
                            isCharging = true
                        }
                        // Trace from the start state (cut-off false, resume true): an unplug sends
                        // the alerts and sets (true, false); a second unplug is skipped; a replug
                        // sends the resume text and sets (false, true), which arms the next
                        // unplug.
                        Intent.ACTION_POWER_DISCONNECTED -> {
                            // When this gate fails, nothing is sent and neither flag changes, but
                            // the image still switches to "off".
                            if (!powerCutOffSmsSent && viewModel.isAppUsable()) {
                                // A throw at any step skips the later ones, so a failed SMS means
                                // no calls, no sound and no trial decrement for this disconnect.
                                try {
                                    val smsManager = context?.getSystemService(SmsManager::class.java)
                                    viewModel.settings.phoneNumbers.forEach { number ->
                                        smsManager?.sendTextMessage(
                                            number,
                                            null,
                                            viewModel.settings.smsContent,
                                            null,
                                            null
                                        )
                                    }
                                    
                                    // Make calls if enabled
                                    if (viewModel.settings.enableCalls) {
                                        // This runs on the composition's scope, so calls still in
                                        // progress are cancelled when MainScreen leaves
                                        // composition.
                                        scope.launch {
                                            // The calls start in a coroutine, so the sound alert
                                            // and trial decrement below do not wait for them.
                                            callManager.makeSequentialCalls(viewModel.settings.phoneNumbers)
                                        }
                                    }
                                    
                                    // Start sound alert if enabled
                                    if (viewModel.settings.enableSoundAlert) {
                                        soundAlertManager.startAlert(viewModel.settings.alertSoundUri)
                                    }
                                    
                                    // Decrement trial count if not activated
                                    if (!viewModel.settings.isActivated) {
                                        // Runs once for each disconnect alert that gets this far,
                                        // never on reconnect.
                                        context?.let { viewModel.decrementTrialCount(it) }
                                    }
                                    
                                    // These are reached only if every step above completed without
                                    // throwing. After a failure, the next disconnect repeats the
                                    // whole alert, including SMS to numbers that already received
                                    // it.
                                    powerCutOffSmsSent = true
                                    // Clearing the resume flag arms the next POWER_CONNECTED to
                                    // send the resume message.
                                    powerResumeSmsSent = false
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        context,
                                        "Failed to send alerts: ${e.message}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            // Set after the try, so the off image shows even when alerting failed.
                            isCharging = false
                        }
                    }
                }
            }
    
            // Only plug and unplug events are received; battery level changes after start are not
            // followed.
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            // The receiver exists only while MainScreen is composed. Power events that happen
            // outside that window are never seen.
            context.registerReceiver(powerConnectionReceiver, filter)
    
            onDispose {
                // This pairs with the registration above, so a new context or leaving composition
                // never leaves a stale receiver behind.
                context.unregisterReceiver(powerConnectionReceiver)
            }
        }
    
        // The layout has a header at the top, the power image in the middle of the free space, and
        // the settings button near the bottom.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header section
                Header()
    
                // Main content
                Spacer(Modifier.weight(1f))
                
                // Tapping is enabled only while unplugged, and it silences a running sound alert.
                // On reconnect, the alert is stopped only when a resume was due.
                Image(
                    painter = painterResource(
                        id = if (isCharging) R.drawable.on else R.drawable.off
                    ),
                    contentDescription = "Power Status",
                    modifier = Modifier
                        .size(336.dp)
                        .padding(16.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = rememberRipple(bounded = false),
                            enabled = !isCharging,
                            onClick = { 
                                soundAlertManager.stopAlert()
                            }
                        )
                )
                
                // This spacer and the one above the image take equal weights, so they split the
                // leftover height evenly and keep the image midway between header and button.
                Spacer(Modifier.weight(1f))
    
                // Bottom settings button
                IconButton(
                    onClick = onSettingsClick,
                    modifier = Modifier.padding(bottom = 32.dp),
                    content = {
                        androidx.compose.material3.Icon(
                            Icons.Default.Settings,
                            contentDescription = "Settings",
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.onBackground
                        )
                    }
                )
            }
        }
    }
