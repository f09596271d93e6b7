package com.welderio.android.foundation.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.ui.theme.DS
import com.welderio.android.foundation.ui.theme.Motion
import kotlinx.coroutines.launch

/**
 * The KernelHub logo rendered natively — a >_ prompt glyph enclosed by a partial arc
 * ring, with a small node dot at the apex. Drawn with Canvas (no bitmap/vector
 * asset) and scales crisply to any size; colors are pinned to the brand gradient.
 *
 * Two-pass render: a blurred copy behind + a crisp copy on top. The blurred pass
 * supplies the fuzzy outer aura around the mark.
 */
private val RING_GRADIENT = listOf(
    Color(0xFF3BE8D0),
    Color(0xFF4FC8FF),
    Color(0xFF7A9BFF),
)

/**
 * The apex dot at (512, 244) lies 268 units above centre, exactly RING_R, so it sits on the ring's
 * path inside the top gap.
 */
private const val RING_CX = 512f
private const val RING_CY = 512f
private const val RING_R = 268f
private const val RING_W = 62f
private const val RING_START = -52f
/**
 * Compose measures angles clockwise from 3 o'clock. Starting at -52° and sweeping 252.27° ends
 * near 200°, which leaves a gap of about 108° across the top.
 */
private const val RING_DASH_ARC = 252.27f
private const val GLYPH_W = 44f
private const val VIEW = 1024f
private val INK_STROKE = Color(0xFFEAF2FF)
private val DOT_FILL = Color(0xFF8FF5E6)

/** Draw the mark in its 1024-unit viewBox, scaled to fit the canvas. */
private fun DrawScope.drawMark() {
    // One viewBox unit maps to minDimension/1024 pixels; a 96px canvas gives 0.09375. X and Y
    // share this scale with no offset, so on a non-square canvas the mark stays square and sits at
    // the top-left.
    val scale = size.minDimension / VIEW
    fun vx(v: Float) = v * scale
    // The gradient runs corner to corner over the canvas bounds rather than the ring, so the
    // colour at any point depends on canvas size.
    val shader = Brush.linearGradient(
        colors = RING_GRADIENT,
        start = Offset.Zero,
        end = Offset(size.width, size.height),
    )

    // Partial ring arc.
    val r = vx(RING_R)
    val cx = vx(RING_CX)
    val cy = vx(RING_CY)
    drawArc(
        brush = shader,
        startAngle = RING_START,
        sweepAngle = RING_DASH_ARC,
        useCenter = false,
        topLeft = Offset(cx - r, cy - r),
        size = Size(r * 2f, r * 2f),
        style = Stroke(width = vx(RING_W), cap = StrokeCap.Round),
    )

    // >_ prompt glyph — a chevron and an underscore, sized to read at icon scale.
    val stroke = vx(GLYPH_W)
    drawPath(
        path = Path().apply {
            moveTo(vx(410f), vx(424f)); lineTo(vx(508f), vx(512f)); lineTo(vx(410f), vx(600f))
        },
        color = INK_STROKE,
        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    drawLine(
        color = INK_STROKE,
        start = Offset(vx(556f), vx(600f)),
        end = Offset(vx(664f), vx(600f)),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )

    // Apex node dot.
    drawCircle(color = DOT_FILL, radius = vx(52f), center = Offset(cx, vx(244f)))
}

@Composable
fun KernelhubLogo(size: Dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Blurred aura pass — its softened edges bleed past the crisp arc,
        // producing the fuzzy glow around the whole mark.
        Canvas(
            Modifier
                .matchParentSize()
                .blur(radius = (size.value * 0.020f).dp),
        ) { drawMark() }
        // Crisp pass on top.
        Canvas(Modifier.matchParentSize()) { drawMark() }
    }
}

/**
 * Logo mark that plays an entrance: the glyph scales + fades in
 * against a soft cyan radial aura, while a bright arc-sweep travels
 * around the ring once. `animated = false` renders the settled mark
 * instantly.
 */
@Composable
fun AnimatedLogo(size: Dp, animated: Boolean = true, modifier: Modifier = Modifier) {
    val entrance = remember { Animatable(0f) }
    val sweep = remember { Animatable(0f) }
    // The Unit key runs this once per composition entry; changing `animated` later does not
    // restart or snap the animations.
    LaunchedEffect(Unit) {
        if (animated) {
            launch { entrance.animateTo(1f, tween(durationMillis = 520, easing = Motion.enter)) }
            // The extra 0.14 matches the 50.4° trail (0.14 × 360). At 1.14 the head reaches 1.0, a
            // full turn back to the top.
            launch { sweep.animateTo(1.14f, tween(durationMillis = 900, delayMillis = 180, easing = Motion.enter)) }
        } else {
            entrance.snapTo(1f)
        }
    }
    val density = LocalDensity.current
    val sizePx = with(density) { size.toPx() }

    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Soft aura behind the glyph.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The aura grows from 60% to 100% size, while the mark grows only from 82% to
                    // 100%.
                    val scale = entrance.value * 0.4f + 0.6f
                    scaleX = scale
                    scaleY = scale
                    alpha = entrance.value
                },
        ) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(DS.cyan.copy(alpha = 0.30f), Color.Transparent),
                    center = center,
                    radius = sizePx * 0.85f,
                ),
                radius = sizePx * 0.85f,
                center = center,
            )
        }

        // The mark: scales and fades in together with the aura.
        Box(
            Modifier
                .size(size)
                .graphicsLayer {
                    val scale = entrance.value * 0.18f + 0.82f
                    scaleX = scale
                    scaleY = scale
                    alpha = entrance.value
                },
            contentAlignment = Alignment.TopStart,
        ) {
            KernelhubLogo(size)
        }

        // One bright sweep traveling around the ring.
        if (animated) Canvas(Modifier.fillMaxSize()) {
            // This clamp holds the arc at 12 o'clock until sweep passes 0.14.
            val head = (sweep.value - 0.14f).coerceAtLeast(0f)
            // This mirrors drawMark's ring radius. It lines up only because the Box is square and
            // centred; for 120dp the radius is about 31.4dp.
            val rPx = sizePx * (RING_R / VIEW)
            val cx = center.x
            val cy = center.y
            // BlendMode.Plus adds the white onto the ring below, brightening it rather than
            // covering it.
            drawArc(
                brush = Brush.linearGradient(
                    colors = listOf(Color.White, Color.White.copy(alpha = 0f)),
                    start = Offset(cx - rPx, cy),
                    end = Offset(cx + rPx, cy),
                ),
                startAngle = -90f + head * 360f,
                sweepAngle = 50.4f, // ~14% of the ring
                useCenter = false,
                topLeft = Offset(cx - rPx, cy - rPx),
                size = Size(rPx * 2f, rPx * 2f),
                style = Stroke(width = sizePx * 0.11f, cap = StrokeCap.Round),
                // Over the last 0.14 the arc fades out as its head comes back to the top, so the
                // settled mark matches the one drawn with `animated = false`.
                alpha = ((1.14f - sweep.value) / 0.14f).coerceIn(0f, 1f),
                blendMode = BlendMode.Plus,
            )
        }
    }
}
