/*
 * Serializable response type whose snake_case JSON keys are mapped through SerialName.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty or null.
 */
@Serializable
data class ConfirmPermissionResponse(
    val effective: Map<String, Boolean> = emptyMap(),
    @SerialName("closed_feed") val closedFeed: List<String> = emptyList(),
    @SerialName("target_device_id") val targetDeviceId: String? = null,
)
