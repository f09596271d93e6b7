/*
 * Describes an agent's system prompt: whether it is present, its text and its length.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes.
 */
@Serializable
data class AgentSystemContext(
    val present: Boolean = false,
    @SerialName("system_prompt") val systemPrompt: String? = null,
    val length: Int? = null,
)
