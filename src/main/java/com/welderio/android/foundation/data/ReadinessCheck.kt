package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/**
 * One check behind a readiness tier, as sent by the server. Only [check] is
 * required; every other field falls back to a default when absent.
 */
@Serializable
data class ReadinessCheck(
    val check: String,
    val ok: Boolean = false,
    val unknown: Boolean = false,
    val detail: String = "",
    val next: String = "",
    val owner: String = "",
)
