/*
 * Reads the device's ANDROID_ID from secure settings; the value may be null and is returned
 * unchanged.
 */
package com.prisarix.powertripalert.utils

import android.content.Context
import android.provider.Settings

object DeviceUtils {
    /** The device's ANDROID_ID, which the purchase and licence servers know the device by. */
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
