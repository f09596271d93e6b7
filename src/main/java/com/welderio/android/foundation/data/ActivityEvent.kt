package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Activity イベント 1 件分の JSON 形のデータ契約。
@Serializable
data class ActivityEvent(
    val seq: Long = 0,
    val ts: String? = null,
    val kind: String = "",
    val path: String? = null,
    @SerialName("to_path") val toPath: String? = null,
    val detail: String? = null,
    val evidence: String = "",
    val outcome: String? = null,
    val ref: String? = null,
    val note: String? = null,
    val attempt: Int? = null,
    val diff: ActivityDiff? = null,
    @SerialName("diff_state") val diffState: String? = null,
)
