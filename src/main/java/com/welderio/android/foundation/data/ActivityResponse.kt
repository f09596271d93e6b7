package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * Envelope of activity events. [attempt] and [total] are optional counts;
 * [truncated] marks that the event list is not complete.
 */
@Serializable
data class ActivityResponse(
    val activity: List<ActivityEvent> = emptyList(),
    val attempt: Int? = null,
    val total: Int? = null,
    val truncated: Boolean = false,
)
