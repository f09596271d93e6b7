package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration

/** Adaptive-shell primitives. Each screen centres + width-caps its content
 *  instead of stretching edge-to-edge. */

/** Coarse window class from the window width in dp. */
@Composable
fun rememberWindowSizeClass(): WindowSizeClass {
    // Reads the current configuration width, so rotation or a window resize recomputes the class.
    // Exactly 600dp is Medium and exactly 840dp is Expanded.
    val width = LocalConfiguration.current.screenWidthDp
    return when {
        width < 600 -> WindowSizeClass.Compact
        width < 840 -> WindowSizeClass.Medium
        else -> WindowSizeClass.Expanded
    }
}

/** A [Modifier] that caps content width for the given window class.
 *  Compact fills the width; larger classes cap at the class's max. */
fun adaptiveContentWidth(sizeClass: WindowSizeClass): Modifier =
    if (sizeClass == WindowSizeClass.Compact) Modifier.fillMaxWidth()
    else Modifier.width(sizeClass.maxContentWidth)

/** A centred, width-capped content slot: fills a phone, caps wide windows. */
@Composable
fun AdaptiveContent(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val sizeClass = rememberWindowSizeClass()
    // The outer box centres the capped column. The inner box keeps content top-start within that
    // column, so only the column moves, not the content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = Modifier.fillMaxHeight().then(adaptiveContentWidth(sizeClass)),
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}
