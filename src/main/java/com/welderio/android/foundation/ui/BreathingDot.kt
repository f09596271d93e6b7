/*
 * Small Compose building blocks styled through the DS theme object: a pulsing status dot, an amber
 * notice strip, a back-arrow title bar, a labelled day divider and a pill-shaped button. Callers
 * pass text, flags, colors and click callbacks, and the pieces keep no state of their own apart
 * from the dot's infinite transition. Fonts come from DS.sans and DS.mono, so the pieces share one
 * look.
 */
package com.welderio.android.foundation.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.ui.theme.DS

/** Pulsing status dot. */
@Composable
fun BreathingDot(active: Boolean, size: Dp = 7.dp, modifier: Modifier = Modifier) {
    // The transition runs even when inactive. Then initial and target are both 1f, so the dot
    // holds its size without a separate code path. When active, the scale swings 1 to 1.75 in 950
    // ms and back in another 950 ms, a 1900 ms cycle.
    val transition = rememberInfiniteTransition("breathing")
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (active) 1.75f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(950, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(0),
        ),
        label = "breathingScale",
    )
    // graphicsLayer scales at draw time, so a 7 dp dot can appear up to 12.25 dp wide without
    // changing its layout size or moving neighbours. Clip and background come after the layer, so
    // they are scaled with it.
    Box(
        modifier
            .size(size)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(CircleShape)
            .background(if (active) DS.cyan else DS.inkA(0.32f))
    )
}

@Composable
fun NoticeBanner(text: String, modifier: Modifier = Modifier) {
    // An empty string renders nothing, so a caller can keep the banner in its layout and hide it
    // by passing "".
    if (text.isEmpty()) return
    // Top alignment keeps the warning sign beside the first line when a long message wraps.
    Row(
        modifier
            .fillMaxWidth()
            .background(DS.amber.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("⚠", color = DS.amber, style = DS.sans(11f, FontWeight.SemiBold))
        Text(text, color = DS.amber, style = DS.sans(11f, FontWeight.SemiBold))
    }
}

@Composable
fun TrailBar(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow gets a fixed 44 dp square, and clickable comes after the size, so the whole
        // square is the touch area for onBack.
        Text(
            "←",
            modifier = Modifier
                .width(44.dp)
                .height(44.dp)
                .clickable(onClick = onBack),
            color = DS.inkA(0.6f),
            style = DS.sans(18f, FontWeight.SemiBold),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = DS.ink2, style = DS.sans(15f, FontWeight.Bold))
            // A null or empty subtitle is skipped, leaving the title alone. A present one is held
            // to one line and ends in an ellipsis.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle,
                    color = DS.inkA(0.4f),
                    style = DS.mono(10f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The weighted spacer takes the leftover width, keeping the arrow and titles packed at the
        // start.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
fun DayHeader(label: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold),
            letterSpacing = 1.4.sp,
        )
        // The one-dp hairline takes whatever width the label leaves.
        Box(
            Modifier
                .height(1.dp)
                .weight(1f)
                .background(DS.hair)
        )
    }
}

@Composable
fun ActionPill(
    text: String,
    color: Color,
    selected: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is 50 percent, giving fully round ends. Clipping before clickable
    // keeps the ripple inside the pill. Selected means a solid fill with no border; unselected
    // means a 12 percent tint with a 30 percent outline. The enabled flag changes only
    // clickability, not appearance.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) color else color.copy(alpha = 0.12f))
            .then(if (selected) Modifier else Modifier.border(1.dp, color.copy(alpha = 0.3f), RoundedCornerShape(50)))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On the solid selected fill, the text switches to DS.deepInk; otherwise it uses the pill
        // color.
        Text(
            text,
            color = if (selected) DS.deepInk else color,
            style = DS.sans(11.5f, FontWeight.SemiBold),
        )
    }
}
