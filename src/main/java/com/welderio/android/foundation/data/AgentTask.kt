/*
 * Carries an agent task's presence and availability flags plus optional descriptive strings,
 * decoded with kotlinx.serialization.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * Flags default to false and strings to null, so JSON without those keys still decodes.
 */
@Serializable
data class AgentTask(
    val present: Boolean = false,
    val available: Boolean = false,
    val id: String? = null,
    val title: String? = null,
    val status: String? = null,
    val kind: String? = null,
    val reason: String? = null,
)
