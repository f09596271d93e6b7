/*
 * Holds a change summary that kotlinx.serialization decodes, with per-file entries, added and
 * deleted counts, and count-plus-path-list pairs for external, concurrent and outside changes.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload missing any key still decodes, and callers must
 * treat null as absent rather than zero.
 */
@Serializable
data class ChangeSet(
    val files: List<FileChange>? = null,
    val added: Int? = null,
    val deleted: Int? = null,
    val unavailable: String? = null,
    val truncated: Boolean? = null,
    @SerialName("artifacts_truncated") val artifactsTruncated: Boolean? = null,
    @SerialName("external_count") val externalCount: Int? = null,
    @SerialName("external_paths") val externalPaths: List<String>? = null,
    @SerialName("concurrent_count") val concurrentCount: Int? = null,
    @SerialName("concurrent_paths") val concurrentPaths: List<String>? = null,
    @SerialName("outside_count") val outsideCount: Int? = null,
    @SerialName("outside_paths") val outsidePaths: List<String>? = null,
    @SerialName("attribution_note") val attributionNote: String? = null,
    val reconciliation: String? = null,
)
