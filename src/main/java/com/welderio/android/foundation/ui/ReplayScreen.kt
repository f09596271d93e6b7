/*
 * Renders the replay of one recorded command from the read-only AppUiState and sends user actions
 * back through AppState. ReplayScreen finds the command by ui.replayCommandId and builds its
 * activity timeline. It then lays out a pinned header above a scrolling column with the command
 * line, live workspace, diff preview, result, artifact strip and timeline. The expanded flags for
 * the command line and the diff preview live in ReplayScreen and reach the private composables as
 * a value plus a toggle callback. Taps come back only as state.back() from the header and
 * state.chooseOption from choice buttons. Visible text comes from tr keys.
 */
package com.welderio.android.foundation.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.ActivityTimeline
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.NextAction
import com.welderio.android.foundation.data.ResultSummary
import com.welderio.android.foundation.data.name
import com.welderio.android.foundation.data.isBinary
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * Standalone replay of one command: a back header (`←` + `REPLAY`) with the
 * terminal-state label, the command line, live workspace, diff preview and
 * result, then the shared [ActivityTimelineView], interactive.
 */
@Composable
fun ReplayScreen(ui: AppUiState, state: AppState) {
    val replayCommandId = ui.replayCommandId
    // The first command whose id matches wins; command is null when there is no replay id or the
    // id is not in ui.commands, and every command-dependent block below is then skipped.
    val command = replayCommandId?.let { cid -> ui.commands.firstOrNull { it.id == cid } }
    // Merges the command's progress lines (an empty list when none are stored) with ui.replayFeed;
    // with no command the timeline is empty, which is what sends the when block below into its
    // loading, failed or no-stream branches.
    val timeline = command?.let { cmd ->
        ActivityTimeline.build(cmd, ui.progress[cmd.id] ?: emptyList(), ui.replayFeed)
    } ?: emptyList()

    // Expansion state of the command line and of the diff preview.
    val commandExpanded = remember { mutableStateOf(false) }
    // remember has no key here, so both flags survive a change of replayCommandId while this
    // composable stays in composition.
    val diffExpanded = remember { mutableStateOf(false) }

    // The outer column does not scroll, which keeps the header fixed while the inner column
    // scrolls beneath it.
    Column(modifier = Modifier.fillMaxWidth().background(DS.bg)) {
        ReplayHeader(command, onBack = { state.back() })
        // weight(1f) gives this column the height the header leaves, which bounds the
        // verticalScroll viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            // The command (expand to read the full line), the live workspace
            // and the file-diff preview of the replayed task.
            if (command != null) {
                // The toggle flips the remembered flag, and the new value flows back in as
                // expanded on the next recomposition.
                CommandLine(ui, command, commandExpanded.value) { commandExpanded.value = !commandExpanded.value }
                // Live changes are stored per command id; null means no change set, which hides
                // the diff preview below but still renders LiveWorkspace with null changes.
                val liveChangeSet = ui.liveChanges[command.id]
                LiveWorkspace(
                    changes = liveChangeSet,
                    activity = ui.activity[command.id] ?: emptyList(),
                    activityTotal = ui.activityTotal[command.id],
                    sessionStatus = "REPLAY",
                    // Counts only: the diff itself is in LiveDiffPreview right below.
                    compact = false,
                    maxRows = 24,
                    onOpenFullDiff = {},
                )
                if (liveChangeSet != null) {
                    LiveDiffPreview(liveChangeSet, diffExpanded.value) { diffExpanded.value = !diffExpanded.value }
                }
            }
            // The result block needs the resolved command, so it is absent when the id is set but
            // the command is not in the list.
            if (command != null) ResultSection(ui, state, command)
            // The artifact strip depends only on the id, so it still renders for an unresolved
            // command, with commandText and employeeName passed as null.
            replayCommandId?.let { cid ->
                ArtifactStrip(
                    ui = ui,
                    state = state,
                    commandId = cid,
                    commandText = command?.text,
                    employeeName = command?.employeeId?.let { id -> ui.employees?.firstOrNull { it.id == id }?.name },
                )
            }
            // The full timeline, interactive.
            when {
                // Branch order matters: the spinner shows only while loading with nothing to
                // display. If loading while a timeline already exists, the else branch shows it.
                // replayFailed outranks a non-empty timeline, so a failed load shows the amber
                // note even when lines were built.
                ui.replayLoading && timeline.isEmpty() -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.width(14.dp).height(14.dp), color = DS.cyan, strokeWidth = 2.dp)
                        Text(tr("replay.loading"), color = DS.inkA(0.55f), style = DS.sans(12f), modifier = Modifier.padding(start = 8.dp))
                    }
                }
                ui.replayFailed -> Note(tr("replay.load_failed"), DS.amber)
                timeline.isEmpty() -> Note(tr("replay.no_stream"), DS.inkA(0.5f))
                else -> {
                    // The truncation note sits directly above the timeline it qualifies and
                    // renders nothing unless the stream was reported truncated.
                    TruncationNote(ui, command)
                    ActivityTimelineView(timeline, interactive = true)
                }
            }
        }
    }
}

@Composable
private fun ReplayHeader(command: Command?, onBack: () -> Unit) {
    // Back arrow, title, a flexible spacer and the terminal-state label, so the label is pushed to
    // the right edge.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow gets a 44dp square clickable area, much larger than the glyph itself.
        Text(
            // ← back to the previous screen.
            "←", color = DS.inkA(0.6f), style = DS.sans(18f, FontWeight.SemiBold),
            modifier = Modifier.width(44.dp).height(44.dp).clickable(onClick = onBack),
        )
        Text(tr("common.replay"), color = DS.cyan, style = DS.mono(11f, FontWeight.Bold).copy(letterSpacing = 1.2.sp))
        Spacer(Modifier.weight(1f))
        // No label is shown while the command cannot be resolved.
        command?.let {
            // partialSuccess is checked before endedWell, so it decides the text. The colour reads
            // only endedWell, so a partial success with endedWell false gets the partial text in
            // amber.
            val summaryText = if (it.partialSuccess) tr("replay.partially_done")
            else if (it.endedWell) tr("replay.finished")
            else tr("replay.ended_in_failure")
            Text(
                summaryText,
                color = if (it.endedWell) DS.mint else DS.amber,
                style = DS.mono(10f, FontWeight.Bold),
            )
        }
    }
}

/**
 * The command text, cropped to two lines until tapped, with the assigned
 * employee's name below it when known.
 */
@Composable
private fun CommandLine(ui: AppUiState, command: Command, expanded: Boolean, onToggle: () -> Unit) {
    // Stateless: the expanded flag and its toggle are owned by ReplayScreen.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.34f), RoundedCornerShape(12.dp))
                .clickable(onClick = onToggle)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Int.MAX_VALUE lifts the line limit when expanded; collapsed text stops at two lines
            // with an ellipsis.
            Text(
                command.text,
                color = DS.mint,
                style = DS.mono(12.5f, FontWeight.Medium),
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The chevron mirrors the expanded flag; tapping anywhere on the row toggles it, not
            // just this glyph.
            Text(if (expanded) "⌃" else "⌄", color = DS.inkA(0.35f), style = DS.sans(9f, FontWeight.Bold), modifier = Modifier.padding(start = 8.dp, top = 3.dp))
        }
        // Resolves the name from ui.employees by employeeId; a null id, null list, missing
        // employee or empty name all yield null, and the row is hidden.
        val employeeName = command.employeeId?.let { ui.employees?.firstOrNull { e -> e.id == it }?.name }?.takeIf { it.isNotEmpty() }
        if (employeeName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("👤", color = DS.mint, style = DS.sans(8f, FontWeight.SemiBold))
                Text(employeeName, color = DS.mint, style = DS.sans(10.5f, FontWeight.Bold), modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

/**
 * The Result block: the [ResultSummary] card, the pending choices and the
 * markdown summary.
 */
@Composable
private fun ResultSection(ui: AppUiState, state: AppState, command: Command) {
    // Card, choices and markdown are each optional, and spacing applies only between the ones that
    // render.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The summary card only when it has something to show.
        command.resultSummary?.takeIf { summary ->
            !summary.did.isNullOrEmpty() || !summary.changes.isNullOrEmpty() ||
                !summary.test.isNullOrEmpty() || !summary.blocker.isNullOrEmpty()
        }?.let { ResultSummaryCard(it) }
        // Choices appear only when continuationState is exactly "waiting_choice"; a null or empty
        // choices list then renders nothing.
        if (command.continuationState == "waiting_choice") {
            val choices = command.choices ?: emptyList()
            // The command was resolved from replayCommandId, so both sides of the elvis give the
            // same id here.
            if (choices.isNotEmpty()) ChoicesSection(state, ui.replayCommandId ?: command.id, choices)
        }
        // A null summary is treated as empty, and the markdown body is then skipped.
        val summary = command.summary ?: ""
        if (summary.isNotEmpty()) {
            MarkdownBody(text = summary, scrollable = false)
        }
    }
}

@Composable
private fun ResultSummaryCard(summary: ResultSummary) {
    // Each row below repeats the emptiness test from ResultSection, so the card never shows a
    // label with a blank value.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(tr("replay.result_summary"), color = DS.inkA(0.4f), style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))
        summary.did?.takeIf { it.isNotEmpty() }?.let { SummaryRow(tr("replay.what_it_did"), it) }
        // changes is a list joined with " · ", so ["a.kt", "b.kt"] displays as "a.kt · b.kt".
        summary.changes?.takeIf { it.isNotEmpty() }?.let { SummaryRow(tr("replay.what_changed"), it.joinToString(" · ")) }
        summary.test?.takeIf { it.isNotEmpty() }?.let { SummaryRow(tr("replay.tests"), it) }
        summary.blocker?.takeIf { it.isNotEmpty() }?.let { SummaryRow(tr("replay.blocker"), it) }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 64dp label width keeps every value in the card starting at the same x.
        Text(label, color = DS.inkA(0.4f), style = DS.sans(11f, FontWeight.SemiBold), modifier = Modifier.width(64.dp))
        Text(value, color = DS.ink, style = DS.sans(12.5f), modifier = Modifier.padding(start = 8.dp))
    }
}

/** The options the agent is waiting on; tapping one sends its value. */
@Composable
private fun ChoicesSection(state: AppState, commandId: String, choices: List<NextAction>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.mint.copy(alpha = 0.05f), RoundedCornerShape(16.dp))
            .border(1.dp, DS.mint.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(8.dp).height(8.dp).background(DS.mint, CircleShape))
            Text(
                tr("task.your_choice_needed"),
                color = DS.mint, style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        for (action in choices) {
            // The sent value prefers args["value"] and falls back to the visible label, so an
            // action with null args or no "value" key sends its label text.
            val value = action.args?.get("value") ?: action.label
            // The whole row is the tap target; chooseOption receives the command id and the
            // resolved value.
            Text(
                action.label,
                color = DS.ink, style = DS.sans(13f, FontWeight.SemiBold),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.mint.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                    .border(1.dp, DS.mint.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                    .clickable { state.chooseOption(commandId, value) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }
    }
}

/**
 * File-diff preview of the live change set: the totals, the first file's hunk,
 * and the remaining files behind a disclosure.
 */
@Composable
private fun LiveDiffPreview(
    changes: ChangeSet,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(16.dp))
            .border(1.dp, DS.cyan.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A non-null unavailable message replaces the whole card body. return@Column leaves only
        // the Column lambda, not LiveDiffPreview's caller.
        changes.unavailable?.let {
            Text(it, color = DS.inkA(0.5f), style = DS.sans(11.5f))
            return@Column
        }
        val files = changes.files ?: emptyList()
        // An empty or null file list shows a single note and stops, which is what makes files[0]
        // below safe.
        if (files.isEmpty()) {
            Text(tr("replay.no_file_changes"), color = DS.inkA(0.5f), style = DS.sans(11.5f))
            return@Column
        }

        // 1 · header — "n files changed · +a −b"
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("replay.live_diff_n", files.size), color = DS.inkA(0.4f), style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))
            Spacer(Modifier.weight(1f))
            // Null totals display as 0, so a change set without counts shows "+0" and "−0".
            Text("+${changes.added ?: 0}", color = DS.mint, style = DS.mono(10f, FontWeight.Bold))
            Text("−${changes.deleted ?: 0}", color = DS.red, style = DS.mono(10f, FontWeight.Bold), modifier = Modifier.padding(start = 8.dp))
        }

        // 2 · first file's hunk (or the binary note) — the focused preview.
        val f = files[0]
        // Only the first file gets a hunk preview; the rest are listed by name and counts under
        // the disclosure.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(13.dp))
                .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(13.dp)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    f.name,
                    color = DS.inkA(0.55f),
                    style = DS.mono(11f, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Binary files show no +/− counts, here and in the disclosed list.
                if (!f.isBinary) {
                    Text("+${f.added ?: 0}", color = DS.mint, style = DS.mono(10f, FontWeight.Bold))
                    Text("−${f.deleted ?: 0}", color = DS.red, style = DS.mono(10f, FontWeight.Bold), modifier = Modifier.padding(start = 9.dp))
                }
            }
            if (f.isBinary) {
                Text(
                    tr("replay.binary_no_line_diff"),
                    color = DS.inkA(0.45f), style = DS.sans(11f),
                    modifier = Modifier.padding(horizontal = 13.dp).padding(bottom = 10.dp),
                )
            } else {
                val hunk = f.hunk
                // A null or empty hunk on a text file shows the not-captured note instead of diff
                // lines.
                if (!hunk.isNullOrEmpty()) {
                    DiffLines(hunk)
                } else {
                    Text(
                        tr("replay.diff_not_captured"),
                        color = DS.inkA(0.45f), style = DS.sans(11f),
                        modifier = Modifier.padding(horizontal = 13.dp).padding(bottom = 10.dp),
                    )
                }
            }
        }

        // 3 · "view full diff" disclosure (multi-file only) + the disclosed
        // inventory.
        if (files.size > 1) {
            // The disclosure row exists only for two or more files; its label counts the files
            // beyond the first, so 4 files gives tr("replay.view_full_diff_more", 3).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.mint.copy(alpha = 0.10f), RoundedCornerShape(11.dp))
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("▤", color = DS.mint, style = DS.sans(11f, FontWeight.SemiBold))
                Text(
                    if (expanded) tr("replay.collapse_all") else tr("replay.view_full_diff_more", files.size - 1),
                    color = DS.mint, style = DS.sans(11.5f, FontWeight.SemiBold), modifier = Modifier.padding(start = 6.dp),
                )
                Spacer(Modifier.weight(1f))
                Text(if (expanded) "⌃" else "⌄", color = DS.inkA(0.4f), style = DS.sans(9f, FontWeight.Bold))
            }
        }
        // This check is separate from the size check above, but with one file drop(1) is empty, so
        // an expanded flag left from an earlier change set renders nothing.
        if (expanded) {
            for (r in files.drop(1)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(9.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        r.name,
                        color = DS.inkA(0.6f), style = DS.mono(10.5f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (!r.isBinary) {
                        Text("+${r.added ?: 0}", color = DS.mint, style = DS.mono(10f, FontWeight.Bold))
                        Text("−${r.deleted ?: 0}", color = DS.red, style = DS.mono(10f, FontWeight.Bold), modifier = Modifier.padding(start = 9.dp))
                    }
                }
            }
        }
    }
}

/**
 * When the backend reports the stream as truncated, says how many lines
 * actually arrived out of the reported total instead of silently showing only
 * the tail.
 */
@Composable
private fun TruncationNote(ui: AppUiState, command: Command?) {
    // Only an explicit true counts; null or false, or a missing total on the next line, renders
    // nothing.
    if (ui.replayTruncated != true) return
    val total = ui.replayTotal ?: return
    // shown counts this command's progress entries only, not the merged timeline. With 200 stored
    // lines and replayTotal 1000, the note gets (200, 1000). A missing command gives 0.
    val shown = command?.let { ui.progress[it.id]?.size } ?: 0
    Text(
        tr("replay.showing_last_lines", shown, total),
        color = DS.amber, style = DS.sans(11f),
    )
}

@Composable
private fun Note(text: String, color: Color) {
    // Shared full-width message for the loading-failed and no-stream branches; only the text and
    // colour differ.
    Text(text, color = color, style = DS.sans(12.5f), modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp))
}
