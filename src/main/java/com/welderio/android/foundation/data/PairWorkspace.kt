package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 配对工作区列表中的单项。 */
@Serializable
data class PairWorkspace(
    @SerialName("workspace_uuid") val workspaceUuid: String,
    val name: String = "",
    val claimed: Boolean? = null,
)
