/*
 * Holds one agent record decoded from JSON with kotlinx.serialization; only agent_id is required,
 * since other missing keys fall back to defaults, and two computed properties expose the id and a
 * display status.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentEntry(
    @SerialName("agent_id") val agentId: String,
    val name: String = "",
    val model: String? = null,
    val state: String? = null,
    @SerialName("system_context") val systemContext: AgentSystemContext? = null,
    val device: String? = null,
    val runtime: String? = null,
    val task: AgentTask? = null,
) {
    val id: String get() = agentId
    /**
     * Matching ignores case, so "RUNNING" shows as "running", while other non-blank states such as
     * "Paused" pass through unchanged, and a null or blank state shows as "unknown".
     */
    val display: String
        get() = when (state?.lowercase()) {
            "running" -> "running"
            "idle" -> "idle"
            else -> if (state.isNullOrBlank()) "unknown" else state
        }
}
