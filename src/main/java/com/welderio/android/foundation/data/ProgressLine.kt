package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * One progress line.
 *
 *   - `seq`    : sequence number of the line.
 *   - `kind`   : kind of the line; may be absent (null).
 *   - `action` : the short line shown to the user; empty when absent.
 *   - `detail` : free-form text; may be absent (null).
 *   - `at`     : timestamp; may be absent (null).
 */
@Serializable
data class ProgressLine(
    val seq: Long = 0,
    val kind: String? = null,
    val action: String = "",
    val detail: String? = null,
    val at: String? = null,
)
