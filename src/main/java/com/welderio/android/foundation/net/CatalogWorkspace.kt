package com.welderio.android.foundation.net

import kotlinx.serialization.Serializable

/** A workspace entry listed in a [DevicePairCatalog]. */
@Serializable
data class CatalogWorkspace(
    val id: String,
    val name: String = "",
    val token: String = "",
    val api: String? = null,
)
