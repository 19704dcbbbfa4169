package com.prisarix.powertripalert.utils

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VersionChecker {
    private const val TAG = "VersionChecker"
    private const val VERSION_CHECK_URL = "https://www.updates.example/app/powertrip.php"
    const val CURRENT_VERSION = "3.7"

    /**
     * Returns the trimmed body, or null on any network or read failure; runs on the IO dispatcher.
     */
    suspend fun checkVersion(): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // A stalled server ends in the null path after 5 seconds.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val response = connection.inputStream.bufferedReader().use { it.readText().trim() }
            Log.d(TAG, "Server response: '$response'")
            connection.disconnect()

            response
        } catch (e: Exception) {
            Log.e(TAG, "Error checking version: ${e.message}", e)
            null
        }
    }

    fun isUpdateRequired(latestVersion: String): Boolean {
        return try {
            // Convert versions to numbers for comparison
            val currentVersionNum = CURRENT_VERSION.replace("Version ", "").toDouble()
            val latestVersionNum = latestVersion.replace("Version ", "").toDouble()

            Log.d(TAG, "Comparing versions - Current: $currentVersionNum, Latest: $latestVersionNum")
            // For example "Version 3.8" becomes 3.8, which exceeds 3.7, so an update is required;
            // equal versions never require one.
            val updateRequired = latestVersionNum > currentVersionNum
            Log.d(TAG, "Update required: $updateRequired")
            updateRequired
        } catch (e: Exception) {
            Log.e(TAG, "Error comparing versions", e)
            // An unparseable reply yields false, so a malformed server response never forces an
            // update.
            false
        }
    }
}
