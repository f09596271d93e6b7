package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * A page of progress lines, plus an optional `total` counter and a
 * `truncated` flag.
 */
@Serializable
data class ProgressResponse(
    val progress: List<ProgressLine> = emptyList(),
    val total: Int? = null,
    val truncated: Boolean = false,
)
