package com.welderio.android.foundation.data

/** UI 侧 timeline item。 */
data class TimelineItem(
    val id: String,
    val semantic: Semantic,
    val text: String,
    val detail: String?,
    val at: Long?,
    val timeUnknown: Boolean,
    val rank: Int,
)
