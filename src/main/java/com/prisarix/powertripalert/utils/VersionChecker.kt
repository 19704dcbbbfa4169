/*
 * Fetches the latest version string from a fixed server and decides whether it is newer than the
 * built-in version. The caller passes the string returned by checkVersion to isUpdateRequired.
 * checkVersion runs the request on the IO dispatcher and returns the trimmed response body, or
 * null on any failure. isUpdateRequired splits both versions into numeric parts and compares them.
 */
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
     * The whole trimmed body is treated as the version string, so it must contain only the version
     * for the comparison to parse it.
     */
    suspend fun checkVersion(): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val response = try {
                connection.inputStream.bufferedReader().use { it.readText().trim() }
            } finally {
                // Disconnecting in finally releases the connection even when reading throws; that
                // exception still reaches the outer catch, which returns null.
                connection.disconnect()
            }
            Log.d(TAG, "Server response: '$response'")

            response
        } catch (e: Exception) {
            Log.e(TAG, "Error checking version: ${e.message}", e)
            null
        }
    }

    fun isUpdateRequired(latestVersion: String): Boolean {
        return try {
            // Convert versions to lists of numbers, compared part by part
            val currentVersionNum = CURRENT_VERSION.replace("Version ", "").split(".").map { it.toInt() }
            val latestVersionNum = latestVersion.replace("Version ", "").split(".").map { it.toInt() }

            Log.d(TAG, "Comparing versions - Current: $currentVersionNum, Latest: $latestVersionNum")
            // For example "Version 3.10" becomes [3, 10], whose minor part exceeds 3.7's, so an
            // update is required; equal versions never require one, and a missing part counts as 0.
            val updateRequired = (0 until maxOf(currentVersionNum.size, latestVersionNum.size))
                .map { latestVersionNum.getOrElse(it) { 0 }.compareTo(currentVersionNum.getOrElse(it) { 0 }) }
                .firstOrNull { it != 0 }?.let { it > 0 } ?: false
            Log.d(TAG, "Update required: $updateRequired")
            updateRequired
        } catch (e: Exception) {
            Log.e(TAG, "Error comparing versions", e)
            false
        }
    }
}
