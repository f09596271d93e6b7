/*
 * Builds the terminal screen in Jetpack Compose from an AppUiState snapshot and sends taps to
 * AppState. TerminalScreen keeps one local flag, showLog, which the two tab chips flip. That flag
 * picks what fills the scrolling middle column: either the summary cards (current task, activity,
 * AI employees, steps) or the shell-stream log. A progress bar above the column counts finished
 * commands, and the command composer sits below it. Apart from that flag, every value is read
 * fresh from ui on each recomposition, and ProgressBar is public so other screens can reuse the
 * clamped gradient bar.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// This file writes its keys as "key".tr(); private, so it adds no JVM clash with data.tr.
private fun String.tr(): String = com.welderio.android.foundation.data.tr(this)

/** 终端：顶栏（返回 + 实例标签 + 总结/终端开关）+ 当前任务 + 员工状态 + 步骤列表。 */
@Composable
fun TerminalScreen(ui: AppUiState, state: AppState) {
    // Held with remember rather than rememberSaveable, so the tab falls back to the summary
    // whenever the screen leaves composition or the configuration changes.
    var showLog by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // 终端顶栏
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The fixed 44dp square gives the back arrow a comfortable touch target even though
            // the glyph itself is small.
            Text("←", color = DS.inkA(0.6f), style = DS.sans(18f, FontWeight.SemiBold),
                modifier = Modifier.width(44.dp).height(44.dp).clickable { state.back() })
            // weight(1f) lets the workspace name take whatever width the arrow and chips leave,
            // ellipsizing long names; a null workspace shows an empty label.
            Text(ui.workspace?.name.orEmpty(), color = DS.cyan, style = DS.mono(11f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.clip(RoundedCornerShape(11.dp)).background(Color.White.copy(alpha = 0.06f)).padding(3.dp)) {
                // Both chips read the same flag, one negated, so exactly one appears selected at
                // any time.
                tabChip("term.summary".tr(), !showLog) { showLog = false }
                tabChip("term.terminal".tr(), showLog) { showLog = true }
            }
        }

        // 进度条
        val done = ui.commands.count { it.status == "done" }
        // maxOf keeps the divisor at least 1, so an empty command list gives 0/1 = 0 instead of
        // NaN; for example, 3 done out of 4 gives 0.75.
        ProgressBar(progress = done.toFloat() / maxOf(ui.commands.size, 1),
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 10.dp))

        // weight(1f) gives this column all the height left over by the top bar, progress bar and
        // composer, so only this middle part scrolls and the composer stays in view.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            if (showLog) logLines(ui) else summary(ui, state)
        }

        // 命令 composer
        CommandComposer(ui, state, modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

/**
 * Clipping comes before background and clickable so the fill and ripple follow the rounded shape,
 * and padding comes last so the whole padded chip reacts to taps.
 */
@Composable
private fun tabChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (selected) DS.onChip else DS.inkA(0.55f),
        style = DS.sans(11f, if (selected) FontWeight.Bold else FontWeight.Medium),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) DS.ink2 else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
    )
}

/**
 * The call order fixes the card order from top to bottom; each card becomes a child of the
 * caller's Column and takes its 13dp spacing.
 */
@Composable
private fun summary(ui: AppUiState, state: AppState) {
    currentTask(ui)
    activity(ui)
    agentState(ui, state)
    steps(ui)
}

@Composable
private fun currentTask(ui: AppUiState) {
    // With no timeline command, the whole card is skipped rather than drawn empty.
    val tc = ui.timelineCommand ?: return
    Column(
        Modifier.fillMaxWidth()
            .background(DS.cyan.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
            .border(1.dp, DS.cyan.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            BreathingDot(ui.timelineCommandIsLive)
            Text(
                if (ui.timelineCommandIsLive) "term.running_now".tr() else "term.most_recent".tr(),
                color = if (ui.timelineCommandIsLive) DS.cyan else DS.inkA(0.45f),
                style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.4.sp),
            )
        }
        Text(tc.text, color = DS.ink, style = DS.sans(13f, FontWeight.SemiBold))
        // Null and empty summaries are both hidden; errors below follow the same rule but are
        // shown in amber.
        tc.summary?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = DS.inkA(0.65f), style = DS.sans(12f))
        }
        tc.error?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = DS.amber, style = DS.sans(12f))
        }
        // filesTouched is a nullable flag: null adds no line at all, while true or false picks
        // between the changed-files and changed-nothing labels.
        tc.filesTouched?.let { touched ->
            Text(
                if (touched) "emp.changed_files".tr() else "term.changed_nothing".tr(),
                color = DS.inkA(0.38f), style = DS.mono(10f),
            )
        }
    }
}

@Composable
private fun activity(ui: AppUiState) {
    val tc = ui.timelineCommand
    // Events are looked up by the current command's id; a missing command or a missing map entry
    // both give an empty list.
    val events = tc?.let { ui.activity[it.id].orEmpty() } ?: emptyList()
    val timeline = ui.activityTimeline
    Column(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("term.activity".tr(), color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.4.sp))
        // Priority order: per-command events win, then the whole activity timeline; only when both
        // are empty is a message shown, amber while lastLoadedAt is still null and muted once a
        // load has finished.
        when {
            events.isNotEmpty() -> ActivityEventView(events)
            timeline.isEmpty() -> Text(
                if (ui.lastLoadedAt == null) "term.not_read_activity".tr() else "term.nothing_ran".tr(),
                color = if (ui.lastLoadedAt == null) DS.amber else DS.inkA(0.5f),
                style = DS.sans(12f),
            )
            else -> ActivityTimelineView(timeline)
        }
    }
}

@Composable
private fun agentState(ui: AppUiState, state: AppState) {
    Column(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("term.ai_employees".tr(), color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.4.sp))
        // A null agent list shows nothing while loading and the service-unavailable warning
        // otherwise. A non-null but empty list shows the zero-employees text. Otherwise at most
        // three chips appear, each opening its agent by agentId.
        when (val list = ui.agents) {
            null -> if (!ui.loading) Text("agent.service_unavailable".tr(), color = DS.amber, style = DS.sans(12f))
            else -> if (list.agents.isEmpty()) Text("term.zero_employees".tr(), color = DS.inkA(0.5f), style = DS.sans(12f))
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                list.agents.take(3).forEach { agent ->
                    AgentChip(agent) { state.openAgent(agent.agentId) }
                }
            }
        }
    }
}

@Composable
private fun steps(ui: AppUiState) {
    Column(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Text("term.steps".tr(), color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.4.sp))
        // Only the first six commands are listed. Rows with status done are dimmed to 60% alpha
        // and get a mint dot, claimed ones get a cyan dot, and any other status gets a faint grey
        // dot.
        ui.commands.take(6).forEach { cmd ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.alpha(if (cmd.status == "done") 0.6f else 1f),
            ) {
                val dotColor = when (cmd.status) {
                    "done" -> DS.mint; "claimed" -> DS.cyan; else -> DS.inkA(0.25f)
                }
                // The 5dp top offset moves the dot down beside the first text line, since the row
                // aligns its children to the top.
                Box(Modifier.padding(top = 5.dp).size(7.dp).clip(CircleShape).background(dotColor))
                Text(cmd.text, color = DS.inkA(0.8f), style = DS.sans(12.5f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun logLines(ui: AppUiState) {
    // The log tab keeps only timeline entries whose semantic marks them as shell stream output,
    // and renders them with interactive set to true.
    val terminal = ui.activityTimeline.filter { it.semantic.isShellStream }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (terminal.isEmpty()) emptyStream(ui)
        else {
            Text("term.tap_full_command".tr(), color = DS.inkA(0.35f), style = DS.mono(9.5f))
            Column(
                Modifier.fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) { ActivityTimelineView(terminal, interactive = true) }
        }
    }
}

@Composable
private fun emptyStream(ui: AppUiState) {
    val tc = ui.timelineCommand
    // The first matching case wins: an unfinished load comes before anything about the current
    // command, and with no command the no-command-yet text is used.
    val text = when {
        ui.lastLoadedAt == null -> "term.not_read_steps".tr()
        // A missing progress entry for the command means its stream was not read. An entry that is
        // present but empty gives the stream-empty text. A non-empty entry means output exists but
        // none of it was shell commands.
        tc != null -> when (ui.progress[tc.id]) {
            null -> "term.stream_not_read".tr()
            else -> if (ui.progress[tc.id].orEmpty().isEmpty()) "term.stream_empty".tr() else "term.no_shell_commands".tr()
        }
        else -> "term.no_command_yet".tr()
    }
    Text(
        text,
        color = if (ui.lastLoadedAt != null && (tc == null || ui.progress[tc.id] != null)) DS.inkA(0.5f) else DS.amber,
        style = DS.sans(12.5f),
    )
}

/** 顶部渐变进度条。 */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // A 3dp track at 8% white; the inner fill's width fraction is clamped, so 1.4 draws a full bar
    // and -0.2 draws nothing.
    Box(modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.08f))) {
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(Color(0xFF2EE6C8), DS.blue))),
        )
    }
}
