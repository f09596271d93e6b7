package com.welderio.android.foundation.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Window size buckets, each carrying the maximum width the content may take. Compact has no
 * limit and stays edge-to-edge; wider windows keep the content at a readable width instead of
 * stretching it.
 */
enum class WindowSizeClass(val maxContentWidth: Dp) {
    /**
     * Unspecified is not a number, so callers must treat it as "no cap" rather than compare it.
     */
    Compact(Dp.Unspecified),
    Medium(600.dp),
    Expanded(720.dp)
}
