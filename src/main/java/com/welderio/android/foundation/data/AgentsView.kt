package com.welderio.android.foundation.data

import kotlinx.serialization.Serializable

/** GET …/agents: the gateway's agents. */
@Serializable
data class AgentsView(val agents: List<AgentEntry> = emptyList())
