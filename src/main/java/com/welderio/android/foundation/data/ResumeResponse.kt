/*
 * Serializable payload pairing an optional recovery summary with a feed list; missing fields
 * decode as null and empty.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

@Serializable
data class ResumeResponse(
    val recovery: ResumeSummary? = null,
    val feed: List<FeedItem> = emptyList(),
)
