/*
 * Models a workspace record for kotlinx.serialization; only the id must be present when decoding,
 * and missing fields take their defaults.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys onto camelCase properties.
 */
@Serializable
data class Workspace(
    val id: String,
    val name: String = "",
    @SerialName("git_remote") val gitRemote: String? = null,
    val checkpoint: String? = null,
    @SerialName("origin_device") val originDevice: String? = null,
    @SerialName("content_hash") val contentHash: String? = null,
    @SerialName("read_from") val readFrom: String? = null,
)
