/*
 * Queries a remote purchase service about a device over HTTP GET, either to fetch its activation
 * status or to report that it has expired. Both calls switch to the IO dispatcher, URL-encode the
 * device id into a query string with a fixed app_name, and read the whole response body.
 * checkActivation hands the trimmed body back as is and leaves its meaning to the caller, while
 * notifyExpired only logs it. Any exception, including a timeout, is logged and swallowed, so
 * checkActivation gives null and notifyExpired gives nothing.
 */
package com.prisarix.powertripalert.utils

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ActivationChecker {
    private const val TAG = "ActivationChecker"
    private const val BASE_URL = "https://mx.company-net.example/purchase"

    /**
     * The result is the trimmed body text of any successful read, and null means the request
     * failed, not that the device is inactive; a null deviceId is sent as the text null.
     */
    suspend fun checkActivation(context: Context?, deviceId: String?): String? {
        return withContext(Dispatchers.IO) {
            try {
                // Create the complete URL with parameters
                val encodedDeviceId = URLEncoder.encode(deviceId.toString(), "UTF-8")
                val urlString = "$BASE_URL/check.php?app_name=power&device_id=$encodedDeviceId"
                Log.d(TAG, "Checking activation with URL: $urlString")

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection

                // Configure connection
                connection.requestMethod = "GET"
                // The connect and read limits apply separately, so a slow server can hold the
                // coroutine for about ten seconds before the catch returns null.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Get response
                val response = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                Log.d(TAG, "Server response: '$response'")

                connection.disconnect()

                // Return the raw response
                response

            } catch (e: Exception) {
                Log.e(TAG, "Error checking activation: ${e.message}", e)
                null
            }
        }
    }

    suspend fun notifyExpired(context: Context?, deviceId: String?) {
        return withContext(Dispatchers.IO) {
            try {
                val encodedDeviceId = URLEncoder.encode(deviceId.toString(), "UTF-8")
                val urlString = "$BASE_URL/expired.php?app_name=power&device_id=$encodedDeviceId"
                Log.d(TAG, "Notifying server of expiration: $urlString")

                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection

                // Configure connection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Get response
                val response = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                Log.d(TAG, "Server response for expiration: '$response'")

                connection.disconnect()

            } catch (e: Exception) {
                Log.e(TAG, "Error notifying expiration: ${e.message}", e)
            }
        }
    }
}
