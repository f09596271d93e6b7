package com.welderio.android.foundation.net

import kotlinx.serialization.Serializable

/** Pairing document describing a device, its API and its workspaces. */
@Serializable
internal data class DevicePairCatalog(
    val version: String? = null,
    val device: String? = null,
    val api: String? = null,
    val workspaces: List<CatalogWorkspace> = emptyList(),
)
