/*
 * Serializable pairing result holding a workspace UUID and access token under snake_case JSON
 * keys.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairClaimResponse(
    @SerialName("workspace_uuid") val workspaceUuid: String,
    @SerialName("access_token") val accessToken: String,
)
