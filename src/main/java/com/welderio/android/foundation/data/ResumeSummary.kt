/*
 * Defines a kotlinx.serialization data record whose snake_case JSON keys map onto camelCase
 * properties through SerialName.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; absent counts and text become
 * null rather than zero, and only id is non-nullable.
 */
@Serializable
data class ResumeSummary(
    val id: String = "",
    val device: String? = null,
    @SerialName("source_device") val sourceDevice: String? = null,
    val checkpoint: String? = null,
    @SerialName("objects_pulled") val objectsPulled: Int? = null,
    @SerialName("tasks_restored") val tasksRestored: Int? = null,
    @SerialName("feed_generated") val feedGenerated: Int? = null,
    val conflicts: Int? = null,
    val at: String? = null,
)
