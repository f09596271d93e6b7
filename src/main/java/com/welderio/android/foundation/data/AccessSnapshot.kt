package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Oturumun erişim görünümü; eksik alanlar varsayılan değerleriyle dolar.
 */
@Serializable
data class AccessSnapshot(
    val status: String = "",
    val plan: String = "",
    val source: String = "",
    @SerialName("can_execute") val canExecute: Boolean = false,
    @SerialName("activated_at") val activatedAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("server_time") val serverTime: String = "",
    // Cihaz kotası: 0 ise kota gösterilmez.
    @SerialName("device_limit") val deviceLimit: Int = 0,
    @SerialName("devices_used") val devicesUsed: Int = 0,
) {
    /**
     * Recomputed from status on every read. An empty status, which is the default when the field
     * is missing, maps to Unknown rather than None.
     */
    val state: AccessState
        get() = AccessState.from(status)

    /** Cihaz kotası tanımlıysa (limit > 0) true. */
    val showsDeviceQuota: Boolean
        get() = deviceLimit > 0
}
