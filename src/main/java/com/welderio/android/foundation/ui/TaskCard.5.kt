package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.ui.theme.DS
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun TaskPill(
    label: String,
    tone: Tone,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val color = tone.color()
    // An inactive pill gets a 12% tint plus a 30% border, and an active one is solid with no
    // border, so its label switches to DS.deepInk.
    val fill = if (active) color else color.copy(alpha = 0.12f)
    // RoundedCornerShape(50) is a percentage, which keeps the ends fully round at any height.
    // Because clickable comes before padding, the padding is part of the touch area.
    Box(
        modifier = modifier
            .background(fill, RoundedCornerShape(50))
            .then(
                if (active) Modifier
                else Modifier.border(1.dp, color.copy(alpha = 0.30f), RoundedCornerShape(50)),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels stay on one line and end in an ellipsis.
        Text(
            text = label,
            color = if (active) DS.deepInk else color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = DS.sans(11.5f, FontWeight.SemiBold),
        )
    }
}

@Composable
private fun YesNoPill(
    label: String,
    tone: Tone,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val color = tone.color()
    // Same active and inactive pattern as TaskPill, but with a 14% tint, fixed 11.dp corners and
    // no border.
    val fill = if (active) color else color.copy(alpha = 0.14f)
    Box(
        modifier = modifier
            .background(fill, RoundedCornerShape(11.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) DS.ink2 else color,
            style = DS.sans(12.5f, FontWeight.SemiBold),
        )
    }
}

/**
 * Formats in the device's current time zone with the 24-hour "HH:mm" pattern, so the same instant
 * can read differently across zones; for example, 00:00 UTC shows as 01:00 in a UTC+1 zone.
 */
private fun hhmmOf(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))

private fun setPairState(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}
