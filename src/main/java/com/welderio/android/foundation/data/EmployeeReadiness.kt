package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Readiness of an employee, as delivered over the wire.
 *
 *   { "state": "...",
 *     "state_why": "...",
 *     "reasons": [ ... ],
 *     "checks_passed": 0, "checks_total": 5,
 *     "missing_perms": [...],
 *     "missing_core_perms": [...], "pending_perms": [...] }
 *
 * Every field except [state] has a default, so payloads that omit them still deserialize.
 */
@Serializable
data class EmployeeReadiness(
    /** Raw wire state; interpreted via [tier]. */
    val state: String,
    /** Human explanation of the state. */
    @SerialName("state_why") val stateWhy: String = "",
    /** Per-check pass/fail rows. */
    val reasons: List<ReadinessCheck> = emptyList(),
    @SerialName("checks_passed") val checksPassed: Int? = null,
    @SerialName("checks_total") val checksTotal: Int? = null,
    /** Names of permissions that are not yet granted. */
    @SerialName("missing_perms") val missingPerms: List<String> = emptyList(),
    @SerialName("missing_core_perms") val missingCorePerms: List<String> = emptyList(),
    @SerialName("pending_perms") val pendingPerms: List<String> = emptyList(),
)
