package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 配对工作区列表响应；所有字段均可缺省。 */
@Serializable
data class PairWorkspacesResponse(
    @SerialName("device_id") val deviceId: String? = null,
    val workspaces: List<PairWorkspace> = emptyList(),
    @SerialName("expires_at") val expiresAt: String? = null,
)
