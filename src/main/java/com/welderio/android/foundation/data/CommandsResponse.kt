/*
 * Serializable command list reply; runners_read maps to runnersRead, absent lists decode empty,
 * and count decodes null.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommandsResponse(
    val commands: List<Command> = emptyList(),
    val count: Int? = null,
    val runners: List<Runner> = emptyList(),
    @SerialName("runners_read")
    val runnersRead: Boolean = false
)
