/*
 * Holds the app behind three startup checks before it shows its Compose UI: an internet check for
 * devices not yet activated, a server activation lookup, and a version check. Settings come from a
 * SettingsViewModel, and its activation flag decides whether the first two checks run. A failing
 * check shows a non-cancelable dialog and stops startup there. Only when all checks pass does
 * initializeApp create the sound alert manager, request permissions and switch between the main
 * and settings screens.
 */
package com.prisarix.powertripalert

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.prisarix.powertripalert.settings.SettingsScreen
import com.prisarix.powertripalert.settings.SettingsViewModel
import com.prisarix.powertripalert.utils.ActivationChecker
import com.prisarix.powertripalert.utils.DeviceUtils
import com.prisarix.powertripalert.utils.NetworkUtils
import com.prisarix.powertripalert.utils.VersionChecker
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Created only in initializeApp, so it stays null while the startup checks run and after any
     * blocking dialog.
     */
    private var soundAlertManager: SoundAlertManager? = null

    /**
     * Registered as a field so it exists before the activity starts; the toast shows only when
     * every requested permission came back granted, and a denial shows nothing.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.all { it.value }) {
            Toast.makeText(this, "Permissions granted", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
        // Loaded first because the isActivated flag read just below decides which startup checks
        // run.
        viewModel.loadSettings(this) // Load saved settings

        // Devices that are already activated skip this block even with no connection; Retry reruns
        // onCreate through recreate, so every check runs again.
        if (!viewModel.settings.isActivated && !NetworkUtils.isInternetAvailable(this)) {
            // No internet connection
            AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("This app requires an internet connection to function properly. Please connect to the internet and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry") { _, _ ->
                    recreate() // Recreate the activity to check the connection again
                }
                .setNegativeButton("Exit") { _, _ ->
                    finish() // Exit the app
                }
                .show()
            return
        }

        // Runs the network checks in a coroutine tied to the activity lifecycle; no content is set
        // until initializeApp runs at its end.
        lifecycleScope.launch {
            // If the app is not activated locally, check activation status from the server
            if (!viewModel.settings.isActivated) {
                val deviceId = DeviceUtils.getDeviceId(this@MainActivity)
                val activationStatus = ActivationChecker.checkActivation(this@MainActivity, deviceId)

                Log.d("MainActivity", "Activation status: $activationStatus")

                // Any other status value falls through to the version check and leaves the saved
                // settings unchanged.
                if (activationStatus == "activated") {
                    viewModel.activateApp(this@MainActivity) // Activate the app locally
                } else if (activationStatus == "expired") {
                    viewModel.expireApp(this@MainActivity) // Mark the app as expired locally
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("License Expired")
                        .setMessage("Your license has expired. Please contact Northwind Labs to renew your license.")
                        .setCancelable(false)
                        .setPositiveButton("Exit") { _, _ ->
                            finish() // Exit the app
                        }
                        .show()
                    // Returns from the coroutine only, so the dialog stays up and nothing is
                    // initialized.
                    return@launch // Stop further execution
                }
            }

            // Check for updates from the server
            Log.d("MainActivity", "Checking for updates...")
            val latestVersion = VersionChecker.checkVersion()
            Log.d("MainActivity", "Latest version from server: $latestVersion")

            // A null version skips the update check, and the app starts as normal.
            if (latestVersion != null) {
                val isUpdateRequired = VersionChecker.isUpdateRequired(latestVersion)
                Log.d("MainActivity", "Update required: $isUpdateRequired")

                if (isUpdateRequired) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Update Required")
                        .setMessage("A new version is available. Please download, upgrade to the latest version, and reinstall from https://downloads.example/app.apk")
                        .setCancelable(false)
                        .setPositiveButton("Exit") { _, _ ->
                            finish() // Exit the app
                        }
                        .show()
                    return@launch // Stop further execution
                }
            }

            // If no update is required, proceed with the app
            initializeApp(savedInstanceState)
        }
    }

    /**
     * Reached from the startup coroutine once every check has passed.
     */
    fun initializeApp(savedInstanceState: Bundle?) {
        soundAlertManager = SoundAlertManager(this)

        // Request necessary permissions
        val permissions = arrayOf(
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.POST_NOTIFICATIONS
        )

        // Asks for all three permissions together if any one is missing; for example, a denied
        // notification permission alone still launches the full request.
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            requestPermissionLauncher.launch(permissions)
        }

        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the chosen screen across recreation such as rotation, and
                // going back from settings just flips the flag.
                var showSettings by rememberSaveable { mutableStateOf(false) }
                if (showSettings) {
                    SettingsScreen(onBack = { showSettings = false })
                } else {
                    MainScreen(onSettingsClick = { showSettings = true })
                }
            }
        }
    }
}
