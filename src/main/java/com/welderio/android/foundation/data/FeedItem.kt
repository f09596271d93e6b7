package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// What JSON deserialises into. @SerialName maps the snake_case wire
// fields onto idiomatic Kotlin camelCase, one field at a time.
@Serializable
data class FeedItem(
    val id: String,
    val category: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val command: String? = null,
    val status: String = "pending",
    @SerialName("origin_device") val originDevice: String? = null,
    @SerialName("task_id") val taskId: String? = null,
    val outcome: String? = null,
    val verdict: String? = null,
    @SerialName("raised_at") val raisedAt: String? = null,
    @SerialName("decided_at") val decidedAt: String? = null,
    val resolution: String? = null,
) {
    // Pending = status "pending"; any other status counts as closed.
    val isPending: Boolean get() = status == "pending"
}
