package com.welderio.android.foundation.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Single dark palette built from the foundation tokens: primary is mint,
// secondary is cyan, tertiary is blue, and the surfaces use the DS tokens.
private val KernelDarkColors = darkColorScheme(
    primary = DS.Mint,
    onPrimary = DS.DeepInk,
    primaryContainer = DS.Mint.copy(alpha = 0.13f),
    onPrimaryContainer = DS.Mint,
    secondary = DS.Cyan,
    onSecondary = DS.DeepInk,
    tertiary = DS.Blue,
    background = DS.Bg,
    onBackground = DS.Ink2,
    surface = DS.Screen,
    onSurface = DS.Ink2,
    surfaceVariant = DS.Terminal,
    onSurfaceVariant = DS.inkA(0.62f),
    error = DS.Red,
    onError = DS.DeepInk,
    outline = DS.Hair
)

/**
 * Always applies the dark palette; the system light or dark setting is never consulted.
 */
@Composable
fun KernelHubTheme(
    content: @Composable () -> Unit
) {
    // Typography and shapes stay at MaterialTheme defaults; only colors are overridden.
    MaterialTheme(colorScheme = KernelDarkColors, content = content)
}
