package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/** A skill an agent has: a stable [id] and its catalog [label]. */
@Serializable
data class AgentSkill(val id: String, val label: String = "")
