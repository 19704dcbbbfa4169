/*
 * Holds the user's settings as one immutable serializable value, whose defaults fill any field
 * missing when it is decoded.
 */
package com.prisarix.powertripalert.settings

import kotlinx.serialization.Serializable

/**
 * All fields are val, so changing a setting means building a new instance with copy().
 */
@Serializable
data class SettingsData(
    val smsContent: String = "Power Cut Off",
    val powerResumeContent: String = "Power resume back",
    val phoneNumbers: List<String> = emptyList(),
    val enableCalls: Boolean = false,
    val enableSoundAlert: Boolean = false,
    val alertSoundUri: String = "",
    val isActivated: Boolean = false,
    val trialCount: Int = 5,
    val activationKey: String = "" 
)
