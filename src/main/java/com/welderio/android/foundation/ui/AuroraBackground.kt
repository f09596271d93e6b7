/*
 * Paints the theme background colour and then three soft coloured glows that drift slowly over it,
 * driven by a seconds counter that is updated every frame.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.welderio.android.foundation.ui.theme.DS
import kotlin.math.min
import kotlin.math.sin

/** Drifting aurora background field. */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    val t = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // The first frame's time is the origin, so t starts at zero. The loop runs until the
        // composable leaves composition, and each write makes the Canvas redraw because the Canvas
        // reads t.
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now -> t.floatValue = (now - start) / 1_000_000_000f }
        }
    }
    Canvas(modifier = modifier) {
        drawRect(DS.bg)
        val s = t.floatValue
        // three drifting radial "aurora" blobs
        fun blob(period: Float, phase: Float, color: Color, rx: Float, alpha: Float) {
            // The angle makes one full turn every period seconds, and phase is measured in turns.
            // For example, with period 18 and phase 0, at s = 9 the angle a is π, so cx is half
            // the width.
            val a = (s / period + phase) * 2f * Math.PI.toFloat()
            val cx = size.width * (0.5f + 0.34f * sin(a))
            // The vertical motion runs 1.37 times as fast as the horizontal motion, so cy stays
            // between 4% and 56% of the height.
            val cy = size.height * (0.30f + 0.26f * sin(a * 1.37f + 1.1f))
            val r = min(size.width, size.height) * rx
            // The gradient fades to transparent at the circle's edge, so no hard rim is drawn.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = alpha), color.copy(alpha = 0f)),
                    center = Offset(cx, cy),
                    radius = r,
                ),
                radius = r,
                center = Offset(cx, cy),
            )
        }
        blob(18f, 0f, DS.mint, rx = 0.85f, alpha = 0.13f)
        blob(23f, 2.1f, DS.cyan, rx = 0.95f, alpha = 0.11f)
        blob(29f, 4.4f, DS.blue, rx = 0.75f, alpha = 0.08f)
    }
}
