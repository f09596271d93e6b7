package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Permission state of the caller. */
@Serializable
data class Permissions(
    val effective: Map<String, Boolean> = emptyMap(),
    val pending: List<String>? = null,
    @SerialName("device_id") val deviceId: String? = null,
    /** Whether the source grants each resource; null when not reported. */
    @SerialName("source_allows") val sourceAllows: Map<String, Boolean>? = null,
) {
    /**
     * Unknown keys count as denied.
     */
    fun can(k: String): Boolean = effective[k] ?: false
    fun isPending(k: String): Boolean = (pending ?: emptyList()).contains(k)
    /**
     * Null both when the map is absent and when the key is missing, unlike can.
     */
    fun sourceAllowed(k: String): Boolean? = sourceAllows?.get(k)
}
