package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.ActivityDetail
import com.welderio.android.foundation.data.ActivityEvent
import com.welderio.android.foundation.data.carriesDiff
import com.welderio.android.foundation.data.diffUnavailable
import com.welderio.android.foundation.data.displayLabel
import com.welderio.android.foundation.data.failed
import com.welderio.android.foundation.data.hasKnownDiff
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.namesAnActor
import com.welderio.android.foundation.data.toName
import com.welderio.android.foundation.data.clock
import com.welderio.android.foundation.data.parseIso
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * The activity timeline as per-event rows.
 *
 * Each row leads with a kind pip and a clock, then the file (named, with the
 * full path beneath when it differs), then +add −del counts where the event
 * carries a known diff. A summary of the event detail, an expandable raw
 * detail and the event note follow beneath.
 */
@Composable
fun ActivityEventView(events: List<ActivityEvent>, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        // An empty list renders an empty column. isLast is true only for the final index.
        events.forEachIndexed { index, event ->
            ActivityEventRow(e = event, isLast = index == events.lastIndex)
        }
    }
}

@Composable
fun ActivityEventRow(e: ActivityEvent, isLast: Boolean) {
    val tint = eventTint(e)
    // An event that names no actor reads as a change on disk.
    val pip = if (e.namesAnActor) e.displayLabel else tr("event.changed_on_disk")
    // Rows sit 7dp apart, with no trailing gap after the last one. Min intrinsic height bounds
    // the row to its text, so the rail's fillMaxHeight and weighted connector get a height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(bottom = if (isLast) 0.dp else 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Timeline rail: a dot, then a line down to the next row.
        Column(
            modifier = Modifier
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(6.dp)
                    .background(tint, CircleShape),
            )
            if (!isLast) {
                // The connector takes the rail's remaining height through weight. It is left out
                // on the last row so the rail ends at the final dot.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .weight(1f)
                        .background(DS.inkA(0.10f)),
                )
            }
        }
        Column(modifier = Modifier.padding(start = 9.dp).weight(1f)) {
            // ── Row 1: KIND · actor ........................... clock  +N −M
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = pip,
                    color = tint.copy(alpha = 0.9f),
                    style = DS.mono(8.5f, FontWeight.Bold).copy(letterSpacing = 1.1.sp),
                )
                // An unparseable timestamp drops the clock entirely rather than showing a
                // placeholder.
                parseIso(e.ts)?.let {
                    Text(
                        text = clock(it),
                        modifier = Modifier.padding(start = 6.dp),
                        color = DS.inkA(0.30f),
                        style = DS.mono(8.5f),
                    )
                }
                // Pushes the diff counts to the end edge however long the pip and clock are.
                Spacer(modifier = Modifier.weight(1f))
                numbers(event = e)
            }
            // ── Row 2: file (named, full path below when it differs) ───────
            val path = e.path
            // A null or empty path hides the whole file block, including any rename arrow.
            if (!path.isNullOrEmpty()) {
                val name = e.name
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Without fill, a short name takes only its own width; a long one shrinks and
                    // ellipsizes first, because the unweighted arrow and new name are measured
                    // before it.
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = DS.ink2,
                        style = DS.sans(12f, FontWeight.SemiBold),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // A move/rename reads as "old → new", not a flat replace.
                    val to = e.toName
                    if (to != null) {
                        Text(
                            text = " → ",
                            color = DS.inkA(0.40f),
                            style = DS.mono(10f),
                        )
                        // This text carries no weight, so the new name keeps its full width and
                        // the old name gives way.
                        Text(
                            text = to,
                            color = DS.ink2,
                            style = DS.sans(12f, FontWeight.SemiBold),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // For a bare file name the path equals the name, so only one line shows; the full
                // path appears only when it adds something.
                if (path != name) {
                    Text(
                        text = path,
                        color = DS.inkA(0.35f),
                        style = DS.mono(9f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // ── Row 3: the summarized detail, with the raw text behind a toggle ─
            val summary = remember(e.seq, e.detail) { ActivityDetail.summarize(e.detail) }
            // The summary's primary line is dropped when it equals the path already shown above,
            // so the same text never appears twice. With no path, any non-null primary is kept.
            val primary = summary.primary?.takeIf { it != path }
            if (primary != null) {
                Text(
                    text = primary,
                    modifier = Modifier.testTag("activity.detail.primary"),
                    color = DS.inkA(0.5f),
                    style = DS.mono(9.5f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Meta items share one line joined by " · ", capped at two lines, and the line is
            // skipped when there are none.
            if (summary.meta.isNotEmpty()) {
                Text(
                    text = summary.meta.joinToString(" · "),
                    modifier = Modifier.testTag("activity.detail.meta"),
                    color = DS.inkA(0.42f),
                    style = DS.mono(8.5f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            val raw = summary.raw
            if (raw != null) {
                // Keyed on seq so the expanded flag resets when a different event lands in this
                // row's slot; the Column adds no keys, so slots are matched by position.
                var expanded by remember(e.seq) { mutableStateOf(false) }
                Text(
                    text = if (expanded) tr("common.hide_technical_details") else tr("common.technical_details"),
                    modifier = Modifier
                        .testTag("activity.detail.toggle")
                        .clickable { expanded = !expanded }
                        .padding(vertical = 2.dp),
                    color = DS.inkA(0.32f),
                    style = DS.mono(8.5f),
                )
                if (expanded) {
                    // Raw detail is capped at twelve lines so one verbose event cannot stretch the
                    // timeline.
                    Text(
                        text = raw,
                        modifier = Modifier.testTag("activity.detail.raw"),
                        color = DS.inkA(0.4f),
                        style = DS.mono(8.5f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 12,
                    )
                }
            }
            // ── Row 4: why it acted (omitted when there is no reason) ──────
            e.note?.takeIf { it.isNotEmpty() }?.let { note ->
                Text(
                    text = note,
                    color = DS.amber.copy(alpha = 0.65f),
                    style = DS.mono(8.5f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * The "+add −del" counts for an event that carries a known diff, else a quiet
 * "no diff yet" when a diff-carrying event's counts are unavailable, else a
 * failure badge. Binary is shown as itself, not as a zero-line edit.
 */
@Composable
private fun numbers(event: ActivityEvent) {
    // Branch order matters: a failed event that still carries a known diff shows its counts rather
    // than the ✕, and the ✕ appears only when neither diff branch matched.
    when {
        event.carriesDiff && event.hasKnownDiff -> {
            // The !! throws on a null diff, so this line must stay behind the hasKnownDiff check
            // above.
            val diff = event.diff!!
            if (diff.binary) {
                Text(text = "binary", color = DS.inkA(0.40f), style = DS.mono(9.5f))
            } else {
                Text(
                    text = "+${diff.added}",
                    color = DS.mint,
                    style = DS.mono(10f, FontWeight.Bold),
                )
                Text(
                    text = "−${diff.deleted}",
                    modifier = Modifier.padding(start = 7.dp),
                    color = DS.red,
                    style = DS.mono(10f, FontWeight.Bold),
                )
            }
        }
        event.carriesDiff && event.diffUnavailable ->
            Text(text = tr("event.no_diff_yet"), color = DS.inkA(0.30f), style = DS.mono(8.5f))
        event.failed -> Text(text = "✕", color = DS.red, style = DS.mono(9f, FontWeight.Bold))
        else -> Unit
    }
}

/** A non-actor event reads quiet like its pip; otherwise the tone follows failure, then kind. */
private fun eventTint(event: ActivityEvent): Color {
    // The non-actor check comes before the failure check, so a failed event that names no actor
    // stays grey instead of turning red.
    if (!event.namesAnActor) return DS.inkA(0.30f)
    if (event.failed) return DS.red
    // Kinds are matched case-sensitively, and any kind not listed here, including a lowercase
    // variant, falls through to amber.
    return when (event.kind) {
        "VERIFY" -> DS.mint
        "READ" -> DS.inkA(0.45f)
        "TEST" -> DS.mint
        "BUILD" -> DS.cyan
        "COMMAND" -> DS.cyan
        else -> DS.amber
    }
}
