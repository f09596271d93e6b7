/*
 * Holds a serializable result summary whose fields all default to null, so JSON missing any of
 * them still decodes.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key next_step maps to nextStep; all other keys match their property names.
 */
@Serializable
data class ResultSummary(
    val did: String? = null,
    val outcome: String? = null,
    val changes: List<String>? = null,
    val test: String? = null,
    val blocker: String? = null,
    @SerialName("next_step") val nextStep: String? = null,
    val verdict: String? = null,
)
