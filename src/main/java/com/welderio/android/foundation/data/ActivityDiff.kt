package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * The change-size attribution for one artifact row: the added/deleted line counts and a binary
 * marker. `attributed == false` with `added/deleted == 0` marks an unattributed change, not a
 * zero-change claim.
 */
@Serializable
data class ActivityDiff(
    val added: Int = 0,
    val deleted: Int = 0,
    val binary: Boolean = false,
    val attributed: Boolean = false,
)
