/*
 * Renders a compact summary of a session's live work. LiveWorkspace draws nothing when there is no
 * displayable activity and no ChangeSet content; otherwise it draws a heading, then either a
 * clickable diff preview card or a block of change counts and notes, then the tail of the activity
 * feed. Activity always passes through displayable(), which drops DIFF events and events with
 * empty headlines, so the emptiness check, the heading count and the rows all work from the same
 * filtered list. The card and the counts block render the same outside, external, concurrent,
 * attribution and reconciliation lines from the ChangeSet. The full hunk view and the preview
 * share one prefix-based line colouring.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.ActivityEvent
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.headline
import com.welderio.android.foundation.data.isAttributedWrite
import com.welderio.android.foundation.data.isBinary
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

import kotlin.math.max

/**
 * The live workspace: a heading, then either a compact diff card (compact mode
 * with writes) or the change counts, followed by the latest activity rows.
 *
 * It shows how much changed, not the diff itself. The compact diff card is
 * clickable and invokes [onOpenFullDiff].
 *
 * `changes` may be null when there is no change data; then no counts or diff
 * card are rendered.
 */
@Composable
fun LiveWorkspace(
    changes: ChangeSet?,
    activity: List<ActivityEvent>,
    activityTotal: Int? = null,
    sessionStatus: String = "RUNNING",
    compact: Boolean = true,
    maxRows: Int = 4,
    onOpenFullDiff: () -> Unit,
) {
    // Returning here emits nothing at all, not even the heading or an empty column.
    if (!hasSomethingToSay(changes, activity)) return
    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        liveHeading(activity)
        // Non-compact mode always shows counts. Compact mode shows the diff card only when a
        // ChangeSet exists, hasWrites is true and the card has files or an unavailable note to
        // draw; otherwise it shows the "no file changes yet" line above the counts.
        if (!compact || changes == null || !hasWrites(changes, activity) ||
            changes.files.isNullOrEmpty() && changes.unavailable == null) {
            // hasWrites can be true from an attributed-write event alone. If files is also empty
            // and unavailable is null, the card has nothing to draw, so this branch runs instead.
            if (compact) {
                Text(
                    tr("live.no_file_changes_yet"),
                    color = DS.inkA(0.40f),
                    style = DS.mono(9.5f),
                )
            }
            // liveCounts returns at once on a null ChangeSet, so then only the compact
            // placeholder, or nothing, appears here.
            liveCounts(changes)
        } else {
            LiveDiffCompact(set = changes, sessionStatus = sessionStatus, onOpenFullDiff = onOpenFullDiff)
        }
        // The rows come last in both branches and draw nothing when no event survives the
        // displayable filter.
        liveActivityRows(activity = activity, total = activityTotal, maxRows = maxRows)
    }
}

// MARK: - emptiness / filtering

private fun hasSomethingToSay(changes: ChangeSet?, activity: List<ActivityEvent>): Boolean {
    // Any displayable event is enough, and change data is consulted only when the filtered
    // activity is empty. Besides files, each check matches a line liveCounts draws: counts must be
    // above zero and text fields non-empty.
    if (activity.displayable().isNotEmpty()) return true
    val c = changes ?: return false
    if (!c.unavailable.isNullOrEmpty()) return true
    if (!c.files.isNullOrEmpty()) return true
    if ((c.externalCount ?: 0) > 0) return true
    if ((c.concurrentCount ?: 0) > 0) return true
    if ((c.outsideCount ?: 0) > 0) return true
    if (!c.reconciliation.isNullOrEmpty()) return true
    if (!c.attributionNote.isNullOrEmpty()) return true
    return false
}

/**
 * The filter runs again on every call, and the heading, emptiness check and rows each apply it to
 * the same input list.
 */
private fun List<ActivityEvent>.displayable(): List<ActivityEvent> =
    filter { it.kind != "DIFF" && it.headline.isNotEmpty() }

private fun hasWrites(changes: ChangeSet?, activity: List<ActivityEvent>): Boolean {
    // On a null ChangeSet, changes?.files is null, which isNullOrEmpty treats as empty, so the
    // check falls through to the activity scan.
    if (!changes?.files.isNullOrEmpty()) return true
    return activity.any { it.isAttributedWrite }
}

// MARK: - sections

@Composable
private fun liveHeading(activity: List<ActivityEvent>) {
    // n counts only the filtered events in this list and ignores activityTotal. For example, 8
    // displayable events with a total of 25 show 8 here, while the rows section implies 23.
    val n = activity.displayable().size
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("▤", color = DS.cyan, style = DS.sans(9f, FontWeight.SemiBold))
        Text(
            tr("live.title"),
            style = DS.mono(9.5f, FontWeight.Bold).copy(letterSpacing = 0.8.sp),
            color = DS.inkA(0.45f),
            modifier = Modifier.padding(start = 6.dp),
        )
        // The weighted spacer pushes the action count to the end of the row.
        Spacer(Modifier.weight(1f))
        if (n > 0) {
            Text(tr("live.n_actions", n), style = DS.mono(9.5f), color = DS.inkA(0.35f))
        }
    }
}

@Composable
private fun liveCounts(changes: ChangeSet?) {
    // Each line below stands alone and is skipped when its value is null, zero or empty.
    val c = changes ?: return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (!c.unavailable.isNullOrEmpty()) {
            Text(c.unavailable, style = DS.mono(9.5f), color = DS.inkA(0.45f))
        }
        c.outsideCount?.takeIf { it > 0 }?.let {
            Text(tr("live.written_outside", it), style = DS.mono(9.5f), color = DS.cyan.copy(alpha = 0.6f))
        }
        c.externalCount?.takeIf { it > 0 }?.let {
            Text(tr("review.external_changes", it), style = DS.mono(9.5f), color = DS.inkA(0.30f))
        }
        c.concurrentCount?.takeIf { it > 0 }?.let {
            Text(
                tr("review.concurrent_changes", it),
                style = DS.mono(9.5f),
                color = DS.amber.copy(alpha = 0.55f),
            )
        }
        if (!c.attributionNote.isNullOrEmpty()) {
            Text(
                c.attributionNote,
                style = DS.mono(9f),
                color = DS.amber.copy(alpha = 0.6f),
            )
        }
        if (!c.reconciliation.isNullOrEmpty()) {
            Text(c.reconciliation, style = DS.mono(9f), color = DS.red.copy(alpha = 0.85f))
        }
    }
}

@Composable
private fun liveActivityRows(activity: List<ActivityEvent>, total: Int?, maxRows: Int) {
    val disp = activity.displayable()
    if (disp.isEmpty()) return
    // max(1, maxRows) keeps at least one row even for a zero or negative maxRows, and takeLast
    // keeps the tail of the filtered list.
    val shown = disp.takeLast(max(1, maxRows))
    // truncatedHead is how many events the total reports beyond those passed in, counted before
    // filtering and clamped at zero when total is null or smaller. Example: 10 events with 8
    // displayable, maxRows 4 and total 25 give shown 4, truncatedHead 15 and hidden 4 + 15 = 19.
    val truncatedHead = max(0, (total ?: activity.size) - activity.size)
    val hidden = disp.size - shown.size + truncatedHead

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.22f), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        if (hidden > 0) {
            Text(
                tr("live.hidden_actions", hidden),
                style = DS.mono(9f),
                color = DS.inkA(0.28f),
            )
        }
        // Only the last shown row gets isLast = true.
        shown.forEachIndexed { i, ev -> ActivityEventRow(e = ev, isLast = i == shown.lastIndex) }
        // The note appears once, below all rows, when any shown row has fs_watch evidence.
        if (shown.any { it.evidence == "fs_watch" }) {
            Text(
                tr("live.dimmed_note"),
                style = DS.mono(9f),
                color = DS.inkA(0.28f),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun LiveDiffCompact(set: ChangeSet, sessionStatus: String, onOpenFullDiff: () -> Unit) {
    // Any non-null unavailable replaces the whole card with one ellipsized line and returns. In
    // that case there is no click target and no footer of counts.
    if (set.unavailable != null) {
        Text(
            set.unavailable,
            style = DS.mono(10f),
            color = DS.inkA(0.45f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    // LiveWorkspace calls this only with non-empty files or a non-null unavailable, so these
    // returns guard direct callers.
    val files = set.files ?: return
    if (files.isEmpty()) return
    // Only the first file is previewed, with at most three lines of its hunk. A null hunk splits
    // to one empty string, shown as a single blank line.
    val first = files.first()
    // Binary files show a labeled stub instead of hunk lines.
    val firstLines = if (first.isBinary) emptyList() else (first.hunk ?: "").split("\n").take(3)

    Column(
        Modifier
            .fillMaxWidth()
            .background(DS.cyan.copy(alpha = 0.06f), RoundedCornerShape(11.dp))
            .border(1.dp, DS.cyan.copy(alpha = 0.18f), RoundedCornerShape(11.dp))
            .clickable(onClick = onOpenFullDiff),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header: live status · counts · view-full-diff affordance.
        Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("⎇", color = DS.cyan, style = DS.sans(9f, FontWeight.SemiBold))
            // Added and deleted default to 0. For example, status RUNNING, 3 files, added null and
            // deleted 7 pass (RUNNING, 3, 0, 7) to the format string.
            Text(
                tr("live.status_files_changes", sessionStatus, files.size, set.added ?: 0, set.deleted ?: 0),
                style = DS.mono(10f, FontWeight.SemiBold),
                color = DS.cyan,
                modifier = Modifier.padding(start = 6.dp),
            )
            Spacer(Modifier.weight(1f))
            Text(tr("live.view_full_diff"), style = DS.mono(9.5f), color = DS.inkA(0.40f))
        }

        // Compact preview: the first file's leading hunk lines.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .background(Color.Black.copy(alpha = 0.30f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The short name is used when baselineNote is null or empty; otherwise the full path
            // is shown.
            val headerPath = if (first.baselineNote.isNullOrEmpty()) first.name else first.path
            Text(
                headerPath,
                style = DS.mono(10f, FontWeight.Bold),
                color = DS.inkA(0.55f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (first.isBinary) {
                Text("binary", style = DS.mono(9.5f), color = DS.inkA(0.40f))
            } else {
                // Empty lines become a space so they keep a text line's height, as DiffLines does.
                firstLines.forEach { raw ->
                    val l = raw.ifEmpty { " " }
                    // Each preview line is clipped to one line with an ellipsis, while DiffLines
                    // sets no line limit.
                    Text(
                        l,
                        style = DS.mono(9.5f),
                        color = liveDiffLineColor(l),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        Column(
            Modifier.padding(horizontal = 10.dp).padding(bottom = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The count excludes the previewed file, so 4 files read as 3 more.
            if (files.size > 1) {
                Text(
                    tr("live.more_files", files.size - 1),
                    style = DS.mono(9.5f),
                    color = DS.inkA(0.35f),
                )
            }
            // These lines repeat those of liveCounts, except that unavailable never reaches here
            // and the concurrent colour uses alpha 0.6 instead of 0.55.
            set.outsideCount?.takeIf { it > 0 }?.let {
                Text(
                    tr("live.written_outside", it),
                    style = DS.mono(9.5f),
                    color = DS.cyan.copy(alpha = 0.6f),
                )
            }
            set.externalCount?.takeIf { it > 0 }?.let {
                Text(tr("review.external_changes", it), style = DS.mono(9.5f), color = DS.inkA(0.30f))
            }
            set.concurrentCount?.takeIf { it > 0 }?.let {
                Text(
                    tr("review.concurrent_changes", it),
                    style = DS.mono(9.5f),
                    color = DS.amber.copy(alpha = 0.6f),
                )
            }
            if (!set.attributionNote.isNullOrEmpty()) {
                Text(
                    set.attributionNote,
                    style = DS.mono(9f),
                    color = DS.amber.copy(alpha = 0.6f),
                )
            }
            if (!set.reconciliation.isNullOrEmpty()) {
                Text(
                    set.reconciliation,
                    style = DS.mono(9f),
                    color = DS.red.copy(alpha = 0.85f),
                )
            }
        }
    }
}

/** A hunk as monospace lines, each coloured by its kind: added, removed, hunk header or context. */
@Composable
fun DiffLines(hunk: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 13.dp).padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // The hunk is split on newline only, so a hunk ending in a newline yields a final empty
        // string, which is drawn as a blank line.
        hunk.split("\n").forEach { raw ->
            // An empty context line still takes a line's height.
            val l = raw.ifEmpty { " " }
            Text(l, style = DS.mono(10f), color = liveDiffLineColor(l))
        }
    }
}

/**
 * Checks are by prefix, so "+++" and "---" file headers take the add and delete colors too.
 * Internal so the line kinds can be tested.
 */
private fun liveDiffLineColor(l: String): Color = when {
    // "@@" starts with neither "+" nor "-", so each line matches at most one branch. For example,
    // "+++ b/x" is mint, "@@ -1,2 +1,3 @@" is cyan and " ctx" falls through to the muted ink.
    l.startsWith("+") -> DS.mint
    l.startsWith("-") -> DS.red
    l.startsWith("@@") -> DS.cyan.copy(alpha = 0.8f)
    else -> DS.inkA(0.55f)
}
