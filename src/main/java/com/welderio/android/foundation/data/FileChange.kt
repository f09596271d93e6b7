/*
 * Describes one file by its required path plus optional counts, content metadata and notes, as a
 * kotlinx.serialization data class.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but path defaults to null, so input lacking those keys still decodes, and the two
 * note fields are read and written under snake_case names.
 */
@Serializable
data class FileChange(
    val path: String,
    val added: Int? = null,
    val deleted: Int? = null,
    val hunk: String? = null,
    val binary: Boolean? = null,
    val hash: String? = null,
    val size: Long? = null,
    val mtime: String? = null,
    @SerialName("artifact_note") val artifactNote: String? = null,
    val attributed: Boolean? = null,
    @SerialName("baseline_note") val baselineNote: String? = null,
)
