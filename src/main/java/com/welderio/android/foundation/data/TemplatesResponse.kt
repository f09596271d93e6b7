package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/** 模板列表响应；缺省时为空列表。 */
@Serializable
data class TemplatesResponse(
    val templates: List<AgentTemplate> = emptyList(),
)
