/*
 * A runner record decoded from JSON; missing keys default to an empty device id and a null
 * seconds_ago.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Runner(
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("seconds_ago") val secondsAgo: Int? = null,
)
