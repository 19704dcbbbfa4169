/*
 * Reports whether the device has a working internet connection as the system sees it, without
 * contacting any host, and can repeat that check a few times with pauses in between.
 */
package com.prisarix.powertripalert.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

object NetworkUtils {
    private const val TAG = "NetworkUtils"

    // List of reliable hosts
    private val TEST_URLS = listOf("https://www.google.com",
        "https://www.company.example", "https://www.cloudflare.com"
    )

    /**
     * Both capabilities are needed, because VALIDATED means the system has confirmed that the
     * network really reaches the internet. A missing active network or missing capabilities also
     * returns false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        var isConnected = false

        // Check using ConnectivityManager
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Get active network
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        // Check if we have internet capability
        isConnected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        return isConnected
    }

    @Throws(InterruptedException::class)
    fun retryInternetCheck(context: Context, maxAttempts: Int = 3): Boolean {
        // With the default of 3, a failing run checks three times and sleeps after each check,
        // blocking the caller about three seconds, and a maxAttempts of zero returns false at
        // once.
        repeat(maxAttempts) { attempt ->
            if (isInternetAvailable(context)) {
                Log.d(TAG, "Internet connection available on attempt ${attempt + 1}")
                return true
            }
            Thread.sleep(1000)  // Wait 1 second between attempts
        }
        Log.d(TAG, "Internet connection not available after $maxAttempts attempts")
        return false
    }
}
