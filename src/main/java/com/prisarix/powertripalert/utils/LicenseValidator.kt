/*
 * Asks a remote key service whether a device id and license key pair is valid, and returns a plain
 * Boolean. validateLicense runs the GET on the IO dispatcher and reads the body from the normal
 * stream on HTTP 200 and from the error stream otherwise. Validity is decided only from that text,
 * so a non-200 reply whose body carries the success phrase still passes. The key is kept out of
 * the logs, while the device id and the response are logged in full.
 */
package com.prisarix.powertripalert.utils

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LicenseValidator {
    private const val TAG = "LicenseValidator"
    private const val BASE_URL = "https://www.company.example/app/key.php"

    suspend fun validateLicense(deviceId: String?, licenseKey: String?): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Starting license validation")
                Log.d(TAG, "Device ID: $deviceId")
                Log.d(TAG, "License Key: <redacted>")

                val encodedDeviceId = URLEncoder.encode(deviceId.toString(), "UTF-8")
                val encodedLicenseKey = URLEncoder.encode(licenseKey.toString(), "UTF-8")
                val urlString = "$BASE_URL?deviceid=$encodedDeviceId&licensekey=$encodedLicenseKey"
                Log.d(TAG, "Raw URL: $BASE_URL?deviceid=$encodedDeviceId&licensekey=<redacted>")

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Reading responseCode sends the request, and it must come before choosing a
                // stream because inputStream throws for error statuses.
                val responseCode = connection.responseCode
                Log.d(TAG, "Response Code: $responseCode")

                val response = if (responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream.bufferedReader().use { it.readText() }
                }.trim()

                // Print raw response details
                Log.d(TAG, "Raw Response: '$response'")
                Log.d(TAG, "Response Length: ${response.length}")
                // Logs each byte as a signed number so that invisible characters left after trim
                // show up when a match fails.
                Log.d(TAG, "Response Bytes: ${response.toByteArray().joinToString()}")

                connection.disconnect()

                // Check both exact match and contains
                val isExactMatch = response == "OK: License is Valid"
                // The contains test accepts the phrase anywhere in the body, for example with
                // extra text before or after it, so this test alone settles the result.
                val containsMatch = response.contains("OK: License is Valid")

                Log.d(TAG, "Exact match: $isExactMatch")
                Log.d(TAG, "Contains match: $containsMatch")

                // Valid if either check succeeds
                isExactMatch || containsMatch

            } catch (e: Exception) {
                // Any failure, including a timeout or an unreachable host, returns false, and
                // callers cannot tell that apart from a rejected key.
                Log.e(TAG, "Error validating license", e)
                Log.e(TAG, "Error message: ${e.message}")
                Log.e(TAG, "Stack trace: ${e.stackTraceToString()}")
                false
            }
        }
    }
}
