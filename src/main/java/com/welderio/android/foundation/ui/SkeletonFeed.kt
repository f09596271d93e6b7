/*
 * Draws a three-row loading placeholder whose bars pulse in opacity. One infinite transition
 * produces a phase that climbs from 0 to 1 every 1100 ms and then restarts. SkeletonFeed passes
 * that phase and one shared ink colour to each row. Each row turns the phase into a single alpha
 * and applies it to all of its bars.
 */
package com.welderio.android.foundation.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.ui.theme.DS

/** Shimmering placeholder rows. Pure shape + low-contrast motion,
 *  no copy — so nothing here needs an en-string. */
@Composable
fun SkeletonFeed(modifier: Modifier = Modifier) {
    // The label strings only name the transition and its value for animation tooling.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Reading phase through the delegate makes this composable recompose on every animation frame,
    // which re-runs each row with the new value. Linear easing with Restart means the phase rises
    // evenly and then jumps back to 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerPhase",
    )
    // A soft ink wash that brightens across the block as `phase` advances.
    val ink = DS.inkA(0.10f)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        // Only the first two rows draw the tall block, so the last row is shorter.
        skeletonRow(ink, phase, true)
        skeletonRow(ink, phase, true)
        skeletonRow(ink, phase, false)
    }
}

/**
 * The alpha is computed left to right as ((2 * phase) % 1) * 0.4 + 0.6. For example, phase 0.25
 * gives 0.5 * 0.4 + 0.6 = 0.8, while phase 0.5 wraps to 0 and gives 0.6. Within each half-cycle
 * the value rises from 0.6 toward 1.0 and then drops back.
 */
@Composable
private fun skeletonRow(color: Color, phase: Float, showBlock: Boolean) {
    // Pulses twice per animation cycle, between 0.6 and 1.0.
    val alpha = 2f * phase % 1f * 0.4f + 0.6f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
    ) {
        // Leading dot.
        Spacer(
            Modifier
                .width(6.dp)
                .height(6.dp)
                .alpha(alpha)
                .background(color, RoundedCornerShape(50)),
        )
        // weight(1f) gives this column the width left after the dot and its 10 dp gap. The
        // fillMaxWidth fractions below are measured against that width.
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            // alpha comes before background in each chain, so the filled shape itself is drawn
            // faded.
            Spacer(
                Modifier
                    .fillMaxWidth(0.55f)
                    .height(11.dp)
                    .alpha(alpha)
                    .background(color, RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.height(7.dp))
            // The second line is wider than the first, at 85% against 55%.
            Spacer(
                Modifier
                    .fillMaxWidth(0.85f)
                    .height(9.dp)
                    .alpha(alpha)
                    .background(color, RoundedCornerShape(6.dp)),
            )
            // When showBlock is false, both the 8 dp gap and the block are omitted.
            if (showBlock) {
                Spacer(Modifier.height(8.dp))
                Spacer(
                    Modifier
                        .fillMaxWidth(0.7f)
                        .height(26.dp)
                        .alpha(alpha)
                        .background(color, RoundedCornerShape(9.dp)),
                )
            }
        }
    }
}
