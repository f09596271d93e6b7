/*
 * Holds a composable hint that shows a fixed access-code pattern in monospaced text, dimmed to 30%
 * ink.
 */
package com.welderio.android.foundation.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welderio.android.foundation.ui.theme.DS

internal val accessCodePlaceholder = @Composable {
    Text(
        text = "KH-XXXX-XXXX-XXXX",
        color = DS.inkA(0.30f),
        style = DS.mono(15f),
    )
}
