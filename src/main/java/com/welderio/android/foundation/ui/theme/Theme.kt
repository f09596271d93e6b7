package com.welderio.android.foundation.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Single dark palette built from the foundation tokens: primary is mint,
// secondary is cyan, tertiary is blue, and the surfaces use the DS tokens.
private val KernelDarkColors = darkColorScheme(
    primary = DS.mint,
    onPrimary = DS.deepInk,
    primaryContainer = DS.mint.copy(alpha = 0.13f),
    onPrimaryContainer = DS.mint,
    secondary = DS.cyan,
    onSecondary = DS.deepInk,
    tertiary = DS.blue,
    background = DS.bg,
    onBackground = DS.ink2,
    surface = DS.screen,
    onSurface = DS.ink2,
    surfaceVariant = DS.terminal,
    onSurfaceVariant = DS.inkA(0.62f),
    error = DS.red,
    onError = DS.deepInk,
    outline = DS.hair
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
