/*
 * Draws a vertical activity timeline in Compose and the live command card that embeds it.
 * ActivityTimelineView keeps the set of expanded item ids and passes each row its expanded flag
 * and a toggle callback. TimelineRow draws the glyph rail, the label and time line, the statement
 * and the subtitle, clamping the text according to that flag. LiveTimeline reads the current
 * timeline command, its employee, its items and its progress from AppUiState, then shows either a
 * waiting hint or the timeline, followed by the artifact strip once the command is no longer live.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.TimelineItem
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS
import com.welderio.android.foundation.ui.theme.icon
import com.welderio.android.foundation.ui.theme.tint

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built once at top level, so the system zone is read when this file's statics first load and is
 * kept after that. An epoch of 0 in a UTC zone formats as "00:00:00".
 */
private val clock = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

/** Vertical activity timeline — rail + semantic glyphs. Each step shows a work title
 *  + a muted subtitle ([TimelineItem.detail]). When [interactive], a statement longer than
 *  160 chars collapses past 6 lines and the subtitle to one line, both tap-to-expand and
 *  re-collapsible. Non-interactive rows show the statement in full and clamp the subtitle
 *  to two lines. */
@Composable
fun ActivityTimelineView(
    items: List<TimelineItem>,
    interactive: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Holds item ids rather than positions, so an item keeps its expanded state when the list
    // shifts. The remember has no key, so ids of items that drop out of the list stay in the set.
    var expandedIds by remember { mutableStateOf(setOf<String>()) }
    Column(modifier) {
        items.forEach { item ->
            val isLast = item.id == items.lastOrNull()?.id
            val expanded = expandedIds.contains(item.id)
            TimelineRow(item, isLast, interactive, expanded) {
                // Assigns a new set instead of mutating the old one, so the state write triggers
                // recomposition. For example, {"a"} toggled on "a" becomes {}, and toggled on "b"
                // becomes {"a","b"}.
                expandedIds = if (expandedIds.contains(item.id)) expandedIds - item.id else expandedIds + item.id
            }
        }
    }
}

@Composable
private fun TimelineRow(
    item: TimelineItem,
    isLast: Boolean,
    interactive: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child. This lets the rail column's
    // fillMaxHeight, and the weighted line inside it, reach the bottom of the text column.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        // rail: glyph, then a line down to the next step unless this is the last one
        Column(Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                Text(
                    item.semantic.icon,
                    color = item.semantic.tint(),
                    style = DS.sans(10.5f, FontWeight.SemiBold),
                )
            }
            // weight(1f) gives the line all rail height left below the 18dp glyph box. That
            // includes the text column's 9dp bottom padding, so consecutive rails join.
            if (!isLast) Box(
                Modifier
                    .width(1.dp)
                    .weight(1f)
                    .background(DS.inkA(0.12f)),
            )
        }
        Column(Modifier.padding(start = 9.dp, bottom = 9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    item.semantic.label,
                    color = item.semantic.tint().copy(alpha = 0.9f),
                    style = DS.mono(8.5f, FontWeight.Bold).copy(letterSpacing = 1.1.sp),
                )
                // Copied to a local so the nullable property smart-casts to a non-null Long for
                // Instant.ofEpochMilli.
                val at = item.at
                if (at != null) {
                    val ts = clock.format(Instant.ofEpochMilli(at))
                    Text(ts, color = DS.inkA(0.30f), style = DS.mono(8.5f), modifier = Modifier.padding(start = 6.dp))
                } else if (item.timeUnknown) { // no timestamp of its own → explicit "unknown" label
                    // Shown only when there is no timestamp; with neither a timestamp nor the
                    // flag, only the label is drawn.
                    Text(tr("timeline.time_unknown"), color = DS.inkA(0.30f), style = DS.mono(8.5f), modifier = Modifier.padding(start = 6.dp))
                }
            }
            if (item.text.isNotEmpty()) {
                // The limit is strict: 160 characters counts as short and is always shown in full,
                // while 161 counts as long and collapses.
                val long = item.text.length > 160
                if (interactive && long) {
                    // The click target is the whole column, so tapping either the statement or the
                    // hint below it toggles the row.
                    Column(Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onToggle)) {
                        Text(
                            inlineAnnotated(item.text),
                            color = DS.ink2,
                            style = DS.sans(12f),
                            maxLines = if (expanded) Int.MAX_VALUE else 6,
                            overflow = TextOverflow.Ellipsis
                        )
                        // When collapsed, the hint passes the statement's character count to the
                        // translation, for example 420 for a 420-character statement.
                        Text(
                            if (expanded) tr("timeline.collapse") else tr("timeline.chars_tap", item.text.length),
                            color = DS.inkA(0.35f),
                            style = DS.mono(9f),
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                } else {
                    // Reached for non-interactive rows and for short statements. No maxLines is
                    // set, so the statement is never truncated here.
                    Text(
                        inlineAnnotated(item.text),
                        color = DS.ink2,
                        style = DS.sans(12f)
                    )
                }
            }
            val detail = item.detail
            if (!detail.isNullOrEmpty()) {
                // Uses the same expanded flag as the statement, so tapping the subtitle also
                // expands a long statement, and the reverse. The subtitle stays clickable even
                // when the statement is short.
                if (interactive) { // tap to expand a long detail line too
                    Text(
                        detail,
                        color = DS.inkA(0.45f),
                        style = DS.mono(9.5f),
                        maxLines = if (expanded) Int.MAX_VALUE else 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onToggle))
                } else {
                    Text(
                        detail,
                        color = DS.inkA(0.4f),
                        style = DS.mono(9.5f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    ) // small, muted
                }
            }
        }
    }
}

/** In-feed live activity card: the timeline command with its live dot, the assigned
 *  employee, the activity timeline and, once the command is no longer live, its artifact
 *  strip. Shows nothing while there is no timeline command. */
@Composable
fun LiveTimeline(ui: AppUiState, state: AppState, modifier: Modifier = Modifier) {
    // With no timeline command the function returns before emitting anything, so the card takes no
    // space.
    val cmd = ui.timelineCommand ?: return
    val items = ui.activityTimeline
    // Yields null when the command has no employeeId, when the employee list is null, or when no
    // employee matches, and then the subtitle row is skipped.
    val employee = cmd.employeeId?.let { id -> ui.employees?.firstOrNull { it.id == id } } // 这条指令分给谁执行的
    Column(
        modifier
            .fillMaxWidth()
            .background(DS.cyan.copy(alpha = 0.05f), RoundedCornerShape(18.dp))
            .border(1.dp, DS.cyan.copy(alpha = 0.18f), RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BreathingDot(ui.timelineCommandIsLive)
            Text(
                cmd.text,
                color = DS.ink,
                style = DS.sans(13f, FontWeight.SemiBold),
                modifier = Modifier.padding(start = 8.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // assigned-employee subtitle: show which employee this command was dispatched to
        employee?.name?.takeIf { it.isNotBlank() }?.let {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                Text("👤", color = DS.mint, style = DS.sans(8f, FontWeight.SemiBold)) // person badge glyph
                Text(it, color = DS.mint, style = DS.sans(10f, FontWeight.Bold), modifier = Modifier.padding(start = 4.dp))
            }
        }
        // The 10dp gap is added only above a real timeline. The empty-state hint uses its own 6dp
        // top padding instead.
        if (items.isNotEmpty()) Box(Modifier.height(10.dp))
        if (items.isEmpty()) {
            Text(tr("agent.picked_up_waiting"), color = DS.inkA(0.45f), style = DS.mono(10f), modifier = Modifier.padding(top = 6.dp))
        } else {
            // Passed as non-interactive, so rows here never collapse or respond to taps.
            ActivityTimelineView(items, interactive = false)
            // A missing progress entry and an empty one are treated the same, so either shows the
            // hint.
            if (ui.timelineCommandIsLive && ui.progress[cmd.id].isNullOrEmpty()) {
                // live but no progress lines yet → "waiting" hint, not blank
                Text(
                    tr("agent.picked_up_waiting"),
                    color = DS.inkA(0.45f),
                    style = DS.mono(10f)
                )
            }
            // Sits inside the non-empty branch, so a finished command whose timeline has no items
            // shows the waiting hint and no artifact strip.
            if (!ui.timelineCommandIsLive) // finished → the artifact strip goes under the timeline
                ArtifactStrip(
                    ui,
                    state,
                    cmd.id,
                    cmd.text,
                    employee?.name,
                    Modifier.padding(top = 8.dp)
                )
        }
    }
}
