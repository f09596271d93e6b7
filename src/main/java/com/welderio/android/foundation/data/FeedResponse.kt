package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/** Wrapper for the `{ "items": [...] }` feed payload. */
@Serializable
data class FeedResponse(
    val items: List<FeedItem> = emptyList(),
)
