/*
 * Draws a looping animation in which four coloured lanes travel from a desktop-like device on the
 * left to an app-shaped device on the right. A LaunchedEffect writes the elapsed seconds into
 * state t on every frame. Because the Canvas reads t, each write makes it redraw. The draw block
 * turns t into a phase that repeats every PERIOD seconds. It then gives each lane a staggered
 * progress value: the lane shows as a bar in the desktop before it starts, as a dot with a fading
 * trail on an eased curve while moving, and as a bar in the app once it lands.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS
import kotlin.math.pow

/**
 * List order sets each lane's index, which picks both its row height and its start delay.
 */
private val LANES = listOf(
    Lane(tr("concept.tasks"), DS.mint),
    Lane(tr("concept.ai_team"), DS.cyan),
    Lane(tr("concept.memory"), DS.blue),
    Lane(tr("concept.files"), DS.amber),
)

// -- The animation --------------------------------------------------
//
// Each lane starts as a bar in the device on the left, travels along a
// curve as a glowing dot with a trail and lands as a bar in the app on
// the right.

private const val PERIOD = 6.2f

@Composable
fun ConceptAnimation(modifier: Modifier = Modifier) {
    // Holds the seconds since the first frame; reading it inside the Canvas makes the drawing
    // follow every frame.
    var t by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // The first frame time is the baseline, so t starts at zero.
        val start = withFrameNanos { it }
        while (true) withFrameNanos { t = (it - start) / 1e9f }
    }
    Canvas(
        modifier
            .semantics { contentDescription = tr("concept.a11y") },
    ) {
        // Worked example: at t = 7.44 s the cycle is 1.24 s in, so p = 0.2.
        val p = t % PERIOD / PERIOD
        val w = size.width
        val h = size.height
        val desktop = Rect(w * 0.06f, h * 0.30f, w * 0.36f, h * 0.70f)
        val app = Rect(w * 0.76f, h * 0.22f, w * 0.92f, h * 0.80f)
        device(desktop, 7f, withBase = true)
        device(app, 12f, withBase = false)

        // Lane i starts moving at p = i × 0.075 and its move lasts 0.62 of the cycle. For example,
        // lane 3 moves from p = 0.225 to p = 0.845 and then waits in the app until the cycle
        // wraps.
        LANES.forEachIndexed { i, lane ->
            val local = clamp((p - i * 0.075f) / 0.62f)
            // Rows sit at 22%, 41%, 60% and 79% of the desktop height; app rows use 16% to 76%.
            val exitY = desktop.top + (desktop.bottom - desktop.top) * (0.22f + i * 0.19f)
            val entryY = app.top + (app.bottom - app.top) * (0.16f + i * 0.20f)
            if (local <= 0f) {
                bar(desktop.left + 8f, exitY, desktop.width - 16f, lane.color, 0.85f)
            } else if (local < 1f) {
                val e = ease(local)
                val sx = desktop.right - 6f
                val sy = exitY
                val ex = app.left + 4f
                val ey = entryY
                val cx = (sx + ex) / 2f
                // The control point sits 30% of the canvas height above the higher endpoint, so
                // the path arches upward.
                val cy = kotlin.math.min(sy, ey) - h * 0.30f
                fun pt(u: Float): Offset = quad(Offset(sx, sy), Offset(cx, cy), Offset(ex, ey), u)
                val head = pt(e)
                val curve = Path()
                // The trail uses 15 points, each stepping back 0.022 in curve parameter from the
                // head. Values are clamped at 0, so early in a move the points bunch up at the
                // start.
                for (k in 0..14) {
                    val u = kotlin.math.max(0f, e - k * 0.022f)
                    val q = pt(u)
                    if (k == 0) curve.moveTo(q.x, q.y) else curve.lineTo(q.x, q.y)
                }
                // The gradient runs from the head to the source point, so the trail fades toward
                // the desktop.
                drawPath(
                    curve,
                    brush = Brush.linearGradient(
                        colors = listOf(lane.color.copy(alpha = 0.75f), lane.color.copy(alpha = 0f)),
                        start = head,
                        end = Offset(sx, sy),
                    ),
                    style = Stroke(width = 2.2f, cap = StrokeCap.Round),
                )
                // A soft radial glow is drawn first so that the solid dot drawn next sits on top
                // of it.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(lane.color.copy(alpha = 0.45f), Color.Transparent),
                        center = head,
                        radius = 9f,
                    ),
                    radius = 9f,
                    center = head,
                )
                drawCircle(color = lane.color, radius = 3.6f, center = head)
            } else {
                bar(app.left + 5f, entryY, app.width - 10f, lane.color, 0.95f)
            }
        }
    }
}

/**
 * Draws a faint fill and then an outline with the same corners; only a device with withBase gets a
 * stand.
 */
private fun DrawScope.device(r: Rect, corner: Float, withBase: Boolean) {
    drawRoundRect(
        Color.White.copy(alpha = 0.025f),
        topLeft = r.topLeft,
        size = r.size,
        cornerRadius = CornerRadius(corner),
    )
    drawRoundRect(
        Color.White.copy(alpha = 0.16f),
        topLeft = r.topLeft,
        size = r.size,
        cornerRadius = CornerRadius(corner),
        style = Stroke(width = 1.2f),
    )
    if (withBase) {
        // Stand: 9% wider than the device on each side, 3.5 px tall, 2 px below it.
        val base = Rect(r.left - r.width * 0.09f, r.bottom + 2f, r.right + r.width * 0.09f, r.bottom + 5.5f)
        drawRoundRect(
            Color.White.copy(alpha = 0.16f),
            topLeft = base.topLeft,
            size = base.size,
            cornerRadius = CornerRadius(2f),
        )
    }
}

private fun DrawScope.bar(x: Float, y: Float, w: Float, color: Color, alpha: Float) {
    drawRoundRect(
        color.copy(alpha = alpha),
        topLeft = Offset(x, y),
        size = Size(w, 5f),
        cornerRadius = CornerRadius(2.5f),
    )
}

/**
 * Cubic ease-out: the dot moves fast at first and slows as it lands, e.g. ease(0.5) = 0.875.
 */
private fun ease(t: Float): Float = 1f - (1f - t).pow(3)

/**
 * Quadratic Bézier: t = 0 gives p0, t = 1 gives p2, and p1 pulls the curve toward itself.
 */
private fun quad(p0: Offset, p1: Offset, p2: Offset, t: Float): Offset {
    val u = 1f - t
    return Offset(
        u * u * p0.x + 2 * u * t * p1.x + t * t * p2.x,
        u * u * p0.y + 2 * u * t * p1.y + t * t * p2.y,
    )
}

/**
 * Keeps x within 0..1, so lane progress stays in range before and after its move.
 */
private fun clamp(x: Float) = if (x < 0f) 0f else if (x > 1f) 1f else x
