/*
 * An immutable review snapshot: optional ids, change set and error, plus loading and noCommandLink
 * flags.
 */
package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.ChangeSet

/**
 * Every field has a default, so ReviewState() is an empty starting value.
 */
data class ReviewState(
    val feedId: String? = null,
    val commandId: String? = null,
    val loading: Boolean = false,
    val change: ChangeSet? = null,
    val noCommandLink: Boolean = false,
    val error: String? = null
)
