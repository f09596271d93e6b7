/*
 * Serializable action with an id and label; endpoint and args default to null.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

@Serializable
data class NextAction(
    val id: String,
    val label: String,
    val endpoint: String? = null,
    val args: Map<String, String>? = null,
)
