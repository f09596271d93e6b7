package com.welderio.android.foundation.data

/**
 * Bir eylem yuvası: kimlik, etiket, tür ve öne çıkarılıp çıkarılmayacağı.
 */
data class ActionSlot(
    val id: String,
    val label: String,
    val kind: SlotKind,
    val prominent: Boolean = false,
)
