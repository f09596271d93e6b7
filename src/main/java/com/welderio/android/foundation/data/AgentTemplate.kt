/*
 * Holds one agent template as a kotlinx.serialization record, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; absent text fields become empty strings, absent skills an
 * empty list, and the remaining fields null.
 */
@Serializable
data class AgentTemplate(
    val id: String,
    val name: String = "",
    val role: String = "",
    val description: String = "",
    val skills: List<AgentSkill> = emptyList(),
    @SerialName("required_capabilities") val requiredCapabilities: List<String>? = null,
    @SerialName("default_permissions") val defaultPermissions: Map<String, Boolean>? = null,
    val workflow: List<String>? = null,
    @SerialName("standing_duty") val standingDuty: Boolean? = null,
    val accent: String? = null,
    @SerialName("recommended_runtimes") val recommendedRuntimes: List<String>? = null,
)
