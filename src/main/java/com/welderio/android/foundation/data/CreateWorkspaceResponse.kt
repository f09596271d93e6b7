/*
 * Serializable response type in which only id must be present in the JSON.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing name or access_token decodes as an empty string.
 */
@Serializable
data class CreateWorkspaceResponse(
    val id: String,
    val name: String = "",
    @SerialName("access_token") val accessToken: String = "",
)
