/*
 * Serializable reply saying whether changes exist; absent fields decode as false and null.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangesResponse(
    @SerialName("has_changes")
    val hasChanges: Boolean = false,
    val changes: ChangeSet? = null
)
