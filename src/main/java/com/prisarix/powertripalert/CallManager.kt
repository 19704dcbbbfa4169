/*
 * Dials a list of phone numbers one after another with the CALL action, returning to the home
 * screen after each call has been on screen for a while. A local index and nested function, driven
 * by delayed posts on a main-looper handler, step through the list. The suspend function returns
 * as soon as the first call has been started.
 */
package com.prisarix.powertripalert

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CallManager(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    suspend fun makeSequentialCalls(phoneNumbers: List<String>) = withContext(Dispatchers.Main) {
        var index = 0

        fun makeNextCall() {
            // An empty list starts nothing, and the index only moves on inside the delayed
            // callback.
            if (index < phoneNumbers.size) {
                val phoneNumber = phoneNumbers[index]

                // Make the call
                val intent = Intent(Intent.ACTION_CALL).apply {
                    data = Uri.parse("tel:$phoneNumber")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)

                // After 10 seconds, bring up the home screen and move to next number
                handler.postDelayed({
                    try {
                        val endCallIntent = Intent(Intent.ACTION_MAIN).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            addCategory(Intent.CATEGORY_HOME)
                        }
                        context.startActivity(endCallIntent)

                        // Wait 5 seconds before next call
                        handler.postDelayed({
                            index++
                            makeNextCall() // Recursive call for next number
                        }, 5000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 10000)
            }
        }

        makeNextCall()
    }
}
