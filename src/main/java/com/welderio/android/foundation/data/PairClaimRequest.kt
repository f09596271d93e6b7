/*
 * Serializable pairing claim carrying a pair token and workspace UUID under snake_case JSON keys.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairClaimRequest(
    @SerialName("pair_token") val pairToken: String,
    @SerialName("workspace_uuid") val workspaceUuid: String,
)
