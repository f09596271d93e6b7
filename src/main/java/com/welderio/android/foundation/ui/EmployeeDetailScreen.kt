/*
 * Renders the detail screen for the employee whose id matches the focused id in AppUiState, as a
 * stack of blocks covering readiness, acceptance, workspace assignment, recent and finished work,
 * skills, data, permissions, machine binding and advanced details. Every block reads from the
 * immutable AppUiState snapshot and hands user actions to AppState methods such as assign,
 * bindEmployee, runAcceptance, ensureChanges and dismissEmployee. The screen owns only a little
 * local state: the advanced-section flag, the dismiss-dialog flag and the id of the one result
 * whose changes are expanded. That state is passed down as values plus setter lambdas. Two effects
 * start loading lazily: hydrateEmployee when the readiness reasons are empty, and ensureChanges
 * when an expanded result has no changes outcome yet. The loaded data then comes back through
 * AppUiState on a later recomposition.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptancePolicy
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.CommandStatus
import com.welderio.android.foundation.data.EmployeeGaps
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.data.EmployeeReadiness
import com.welderio.android.foundation.data.EmployeeStatus
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.PermL10n
import com.welderio.android.foundation.data.ReadinessTier
import com.welderio.android.foundation.data.Runner
import com.welderio.android.foundation.data.displayCapabilities
import com.welderio.android.foundation.data.displayLabel
import com.welderio.android.foundation.data.displayName
import com.welderio.android.foundation.data.displayRole
import com.welderio.android.foundation.data.displayWorkflow
import com.welderio.android.foundation.data.isAlive
import com.welderio.android.foundation.data.isBlocked
import com.welderio.android.foundation.data.isLocal
import com.welderio.android.foundation.data.parseIso
import com.welderio.android.foundation.data.recommendedRuntimeNames
import com.welderio.android.foundation.data.tier
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.ChangesOutcome
import com.welderio.android.foundation.ui.theme.DS
import kotlin.collections.emptyList
import kotlinx.coroutines.delay

/**
 * Detail screen for the focused employee: trail bar, the employee's blocks
 * (or a notice when none is selected), the command composer, and the
 * dismissal confirmation dialog.
 */
@Composable
fun EmployeeDetailScreen(ui: AppUiState, state: AppState) {
    // Null when the employee list is null or no entry has the focused id. Either case sends the
    // body to the "none selected" notice below and keeps the dismiss dialog from being drawn.
    val employee = ui.employees?.firstOrNull { it.id == ui.focusedEmployeeId }
    // Remembered at screen level rather than keyed by employee id. If the focused employee changes
    // while the screen stays composed, the advanced section keeps its expanded or collapsed state.
    val advancedExpanded = remember { mutableStateOf(false) }

    // Set only by the dismiss button and cleared by both dialog buttons and by onDismissRequest.
    // The dialog also needs a non-null employee before it is shown.
    var dialogOpen by remember { mutableStateOf(false) }
    // Id of the command whose changes are open, or null when none is.
    var openChangesId by remember { mutableStateOf<String?>(null) }

    // Outer column holding the trail bar, the scrolling body and the composer; the back action is
    // delegated entirely to AppState.back.
    Column(Modifier.fillMaxWidth()) {
        TrailBar(
            tr("emp.title"),
            subtitle = ui.workspace?.name,
            onBack = { state.back() },
        )
        // weight(1f) lets the scrolling body take whatever height the trail bar and the composer
        // leave. The composer therefore stays pinned at the bottom instead of scrolling away with
        // the blocks.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (employee != null) {
                // Readiness without reasons means the employee snapshot is not
                // loaded yet; hydrate it lazily when the screen opens.
                val snapshotAbsent = employee.readiness?.reasons?.isEmpty() == true
                // Keyed on the id and the absent flag, so hydration runs again only when either
                // changes. When readiness is null, the safe-call chain yields false, so a null
                // readiness never triggers hydrateEmployee here.
                LaunchedEffect(employee.id, snapshotAbsent) {
                    if (snapshotAbsent) state.hydrateEmployee(employee.id)
                }

                // Blocks are drawn top to bottom in this fixed order. The acceptance block has no
                // slot of its own; readinessBlock draws it, so it shows only when readiness is
                // non-null.
                headline(employee)
                readinessBlock(employee, ui, state)
                workspaceAssignmentBlock(employee, ui, state)
                assignBlock(employee, ui, state)
                recentWork(employee, ui)
                // Receives the expanded-result id plus a setter. Passing null collapses every row,
                // and passing a command id expands that row alone.
                results(
                    employee,
                    ui,
                    state,
                    openChangesId,
                    { openChangesId = it },
                )
                skills(employee)
                dataBlock(employee)
                permissionCompare(employee)
                machineBlock(employee, ui, state)
                advancedBlock(
                    employee, ui, state,
                    advancedExpanded.value,
                    { advancedExpanded.value = it },
                )
                // Tapping only opens the confirmation dialog. The actual dismissal happens in the
                // dialog's confirm button.
                dismissButton { dialogOpen = true }
            } else {
                // No employee selected: only "NONE SELECTED" in amber + one sub line.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(DS.amber.copy(alpha = 0.08f),
                            RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Amber heading drawn in place of every employee block when no focused
                    // employee is found.
                    Text(
                        tr("emp.none_selected"), color = DS.amber,
                        style = DS.sans(14f, FontWeight.Bold),
                    )
                    // A null employee list means the list could not be read. A non-null list
                    // without a matching id asks the user to pick someone instead.
                    Text(
                        if (ui.employees == null) tr("emp.list_unreadable")
                        else tr("emp.pick_someone"),
                        color = DS.inkA(0.60f),
                        style = DS.sans(11.5f),
                    )
                }
            }
        }
        // Drawn whether or not an employee is selected, below the weighted body and outside the
        // scroll.
        CommandComposer(ui, state,
            Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }

    // Both conditions must hold. Confirming closes the dialog before calling dismissEmployee, so
    // the dialog does not wait on the asynchronous call.
    if (dialogOpen && employee != null) {
        // dismissEmployee runs asynchronously and goes back by itself once the dismissal applied.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = dismissTitle,
            text = dismissBody,
            confirmButton = {
                TextButton(onClick = {
                    dialogOpen = false
                    state.dismissEmployee(employee.id)
                }, content = dismissYes)
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }, content = cancel)
            },
            containerColor = DS.terminal,
        )
    }
}

// Accessors for the detail screen's remembered state.
private fun employeeDetailFlag(flag: MutableState<Boolean>): Boolean { return flag.value }

private fun setEmployeeDetailFlag(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

private fun dismissDialogShown(flag: MutableState<Boolean>): Boolean { return flag.value }

private fun setDismissDialogShown(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

private fun employeeDetailText(text: MutableState<String>): String { return text.value }

// Closes the dismiss dialog and dismisses the employee.
private fun dismissAndClose(state: AppState, employee: AIEmployee, flag: MutableState<Boolean>) { setDismissDialogShown(flag, false); state.dismissEmployee(employee.id) }

@Composable
private fun headline(employee: AIEmployee) {
    // Status is resolved once and supplies the dot style, its tint and the label. filled chooses
    // between a solid dot and a hollow ring outlined at 80% of the tint.
    val status = EmployeeStatus.of(employee.status)
    val template = employee.template
    Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.045f), RoundedCornerShape(18.dp)).border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = employee.name, color = DS.ink, style = DS.sans(22.0f, FontWeight.ExtraBold))
        // With a template the subtitle reads "name · role". Without one, the raw templateId is
        // shown.
        Text(text = if (template != null) template.displayName() + " \u00b7 " + template.displayRole() else employee.templateId, color = DS.inkA(0.55f), style = DS.sans(12.0f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (status.filled) status.tint() else Color.Transparent).then(if (status.filled) Modifier else Modifier.border(1.4f.dp, status.tint().copy(alpha = 0.8f), CircleShape)))
            Text(text = status.label, color = status.tint(), style = DS.sans(13.0f, FontWeight.Bold))
        }
        // Null and empty current-task strings both hide the labelled row.
        val s = employee.deviceCurrentTask
        if (!s.isNullOrEmpty()) {
            labelled(tr("emp.machine_running")) {
                Text(text = s, color = DS.ink, style = DS.sans(13.0f))
            }
        }
        // Only null hides the count. Zero still renders as "0" under the finished-today label.
        val num = employee.doneTodayOnDevice
        if (num != null) {
            labelled(tr("emp.finished_today")) {
                Text(text = num.toString(), color = DS.ink, style = DS.sans(13.0f))
            }
        }
    }
}

@Composable
private fun labelled(s: String, content: @Composable () -> Unit) {
    // Small mono caption stacked above whatever content the caller supplies, 3dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(text = s, color = DS.inkA(0.35f), letterSpacing = 1.1.sp, style = DS.mono(9.5f, FontWeight.Bold))
        content()
    }
}

@Composable
private fun readinessBlock(employee: AIEmployee, uiState: AppUiState, appState: AppState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(
            EmployeeL10n.t("readiness.title"), color = DS.inkA(0.55f),
            style = DS.sans(11f, FontWeight.Bold),
        )
        // Null readiness renders only the unreadable line. The tier row, permission gaps, reasons
        // and acceptance block are all skipped.
        val r = employee.readiness
        if (r == null) {
            // Unreadable readiness: no tier is rendered, only a single line.
            Text(
                EmployeeL10n.t("readiness.unreadable"),
                modifier = Modifier.testTag("employee.readiness.unreadable"),
                color = DS.amber, style = DS.sans(11f),
            )
        } else {
            // tier is the imported extension that maps the readiness state onto ReadinessTier.
            val tier = r.tier
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tier.label(),
                    modifier = Modifier.testTag("employee.readiness.${tier.code.ifEmpty { r.state }}"),
                    color = tier.tint(), style = DS.sans(14f, FontWeight.Bold),
                )
                if (tier == ReadinessTier.Unknown) {
                    // The raw state string is shown only when it couldn't be mapped to a tier.
                    Text(r.state, color = DS.inkA(0.45f), style = DS.mono(10f))
                }
                Spacer(Modifier.weight(1f))
                // The counter appears only when both numbers are present. Three passed out of five
                // renders as "3/5", and a missing total hides it entirely.
                val passed = r.checksPassed
                val total = r.checksTotal
                if (passed != null && total != null) {
                    Text("$passed/$total", color = DS.inkA(0.5f), style = DS.mono(10.5f, FontWeight.Bold))
                }
            }
            if (r.stateWhy.isNotEmpty()) {
                Text(r.stateWhy, color = DS.inkA(0.6f), style = DS.sans(11f))
            }
            // Permission gap lines sit between the state explanation and the per-check list.
            permGapRows(r)
            // reasons[] {check, ok, detail, unknown, next}
            r.reasons.forEach { rc ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // unknown is tested before ok. A reason flagged both unknown and ok still
                    // shows "?" in the muted colour, not a green tick.
                    val mark = when {
                        rc.unknown -> "?"
                        rc.ok -> "✓"
                        else -> "✕"
                    }
                    val markColor = when {
                        rc.unknown -> DS.inkA(0.45f)
                        rc.ok -> DS.mint
                        else -> DS.amber
                    }
                    Text(mark, modifier = Modifier.width(12.dp), color = markColor, style = DS.mono(10.5f, FontWeight.Bold))
                    Column(
                        modifier = Modifier.testTag("employee.check.${rc.check}.${when { rc.unknown -> "unknown"; rc.ok -> "ok"; else -> "fail" }}"),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            EmployeeL10n.checkName(rc.check),
                            color = if (rc.unknown) DS.inkA(0.5f) else DS.ink2,
                            style = DS.sans(11.5f, FontWeight.SemiBold),
                        )
                        if (rc.detail.isNotEmpty()) {
                            Text(rc.detail, color = DS.inkA(0.55f), style = DS.sans(10.5f))
                        }
                        // The next-step hint shows only for checks that are not ok. It is muted
                        // for unknown checks and amber for real failures.
                        if (!rc.ok && rc.next.isNotEmpty()) {
                            Text("→ ${rc.next}", color = if (rc.unknown) DS.inkA(0.5f) else DS.amber, style = DS.sans(10.5f))
                        }
                    }
                }
            }
            // Drawn last inside the readiness card, so it appears only when readiness exists.
            acceptanceBlock(employee, uiState, appState)
        }
    }
}

// The acceptance block: an employee's acceptance run status, its tasks, its
// other blockers and its run button.
@Composable
private fun acceptanceBlock(employee: AIEmployee, state: AppUiState, appState: AppState) {
    // Run state is looked up per employee id. Null means no run was started, or none is held in
    // state.
    val run = state.acceptanceRuns[employee.id]
    val showRunButton = AcceptancePolicy.showRunButton(employee)
    // The block is omitted entirely unless the policy allows a run button or a run already exists.
    // This lets an in-flight run stay visible even when the button is hidden.
    if (!showRunButton && run == null) return

    // Blank or missing device ids fall back to the translated no-machine text. Otherwise the id is
    // passed to MachineName.friendly in both argument positions.
    val machine = employee.deviceId?.takeIf { it.isNotBlank() }
        ?.let { MachineName.friendly(it, it) }
        ?: tr("emp.acceptance_no_machine")

    Column(
        Modifier.fillMaxWidth()
            .testTag("employee.acceptance")
            .clip(RoundedCornerShape(12.dp))
            .background(DS.cyan.copy(alpha = 0.07f))
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One branch per run state. The blocker list and the run button below are drawn after this
        // whatever branch applies.
        when (run) {
            null -> Text(
                tr("emp.acceptance_run_hint"),
                color = DS.inkA(0.6f),
                style = DS.sans(11f)
            )

            AcceptanceRun.Submitting -> Text(
                tr("emp.acceptance_submitting"),
                modifier = Modifier.testTag("employee.acceptance.submitting"),
                color = DS.cyan,
                style = DS.sans(11.5f, FontWeight.SemiBold)
            )

            is AcceptanceRun.WaitingForProbe -> {
                // Holds the wall-clock time used for the elapsed-seconds figure. It is remembered
                // only while this branch stays in composition.
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // Ticks once a second so the waited time stays current.
                LaunchedEffect(run.attempts) {
                    // The loop runs until the effect is cancelled. That happens when attempts
                    // changes, which restarts it, or when the run leaves the WaitingForProbe
                    // state.
                    while (true) {
                        now = System.currentTimeMillis()
                        delay(1000L)
                    }
                }
                // Elapsed seconds use integer division and are clamped at zero. A run started
                // 12,700 ms ago shows 12, and a startedAt later than now shows 0.
                Text(
                    tr(
                        "emp.acceptance_waiting_probe",
                        machine,
                        ((now - run.startedAt) / 1000).coerceAtLeast(0L),
                        run.attempts
                    ),
                    modifier = Modifier.testTag("employee.acceptance.waiting"),
                    color = DS.amber,
                    style = DS.sans(11.5f, FontWeight.SemiBold)
                )
                Text(run.why, color = DS.inkA(0.55f), style = DS.sans(10.5f))
            }

            is AcceptanceRun.Queued -> {
                // An empty task list gets its own message. The running check further down is
                // therefore evaluated only for runs that have tasks.
                if (run.tasks.isEmpty()) {
                    Text(
                        tr("emp.acceptance_queued_none"),
                        modifier = Modifier.testTag("employee.acceptance.queued_none"),
                        color = DS.inkA(0.65f),
                        style = DS.sans(11.5f)
                    )
                } else {
                    Text(
                        tr("emp.acceptance_queued_n", run.tasks.size, machine),
                        modifier = Modifier.testTag("employee.acceptance.queued"),
                        color = DS.mint,
                        style = DS.sans(11.5f, FontWeight.SemiBold)
                    )
                    for (task in run.tasks) {
                        // A task's live status comes from its command row when there is one.
                        val status = state.commands.firstOrNull { it.id == task.id }?.status ?: task.status
                        Column(
                            Modifier.fillMaxWidth()
                                .testTag("employee.acceptance.task." + task.id)
                                .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(9.dp))
                                .padding(horizontal = 9.dp, vertical = 7.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Labelled by test id when present. Otherwise the first eight
                                // characters of the task id are used.
                                Text(
                                    task.testId.ifEmpty { task.id.take(8) },
                                    color = DS.ink2,
                                    style = DS.mono(10f, FontWeight.Bold)
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    CommandStatus.label(status),
                                    modifier = Modifier.testTag("employee.acceptance.task." + task.id + "." + status),
                                    color = when {
                                        // "done" is tested before isFinished, so a done task is
                                        // mint. Any other finished status is amber, and unfinished
                                        // ones are cyan.
                                        status == "done" -> DS.mint
                                        CommandStatus.isFinished(status) -> DS.amber
                                        else -> DS.cyan
                                    },
                                    style = DS.mono(9.5f, FontWeight.Bold)
                                )
                            }
                            if (task.text.isNotEmpty()) {
                                Text(task.text, color = DS.inkA(0.6f), style = DS.sans(10.5f))
                            }
                        }
                    }
                    // Repeats the same status lookup as the rows above. A single unfinished task
                    // is enough to show the watching note instead of the follow-up hint.
                    val stillRunning = run.tasks.any { task ->
                        val status = state.commands.firstOrNull { it.id == task.id }?.status ?: task.status
                        !CommandStatus.isFinished(status)
                    }
                    // The after-done hint and command appear only when all tasks are finished and
                    // the run button is allowed. Otherwise nothing follows the task list.
                    if (stillRunning) {
                        Text(tr("emp.acceptance_watching"), color = DS.inkA(0.5f), style = DS.sans(10.5f))
                    } else if (showRunButton) {
                        Text(tr("emp.acceptance_after_done"), color = DS.inkA(0.6f), style = DS.sans(10.5f))
                        Text(
                            tr("emp.acceptance_accept_cmd"),
                            modifier = Modifier.testTag("employee.acceptance.after_done"),
                            color = DS.inkA(0.7f),
                            style = DS.mono(9.5f)
                        )
                    }
                }
            }

            is AcceptanceRun.GaveUp -> {
                Text(
                    tr("emp.acceptance_gave_up", machine),
                    modifier = Modifier.testTag("employee.acceptance.gave_up"),
                    color = DS.amber,
                    style = DS.sans(11.5f, FontWeight.SemiBold)
                )
                Text(run.why, color = DS.inkA(0.55f), style = DS.sans(10.5f))
            }

            is AcceptanceRun.Failed -> Text(
                tr("emp.acceptance_failed", run.message),
                modifier = Modifier.testTag("employee.acceptance.failed"),
                color = DS.red,
                style = DS.sans(11.5f, FontWeight.SemiBold)
            )
        }

        // Other blockers are listed only alongside a possible run, joined with " · " and shown
        // under their translated check names.
        val blockers = AcceptancePolicy.otherBlockers(employee)
        if (showRunButton && blockers.isNotEmpty()) {
            Text(
                tr("emp.acceptance_other_blockers", blockers.joinToString(" \u00b7 ") { EmployeeL10n.checkName(it.check) }),
                modifier = Modifier.testTag("employee.acceptance.other_blockers"),
                color = DS.amber,
                style = DS.sans(10.5f)
            )
        }

        // The button shows when no run exists or the last one failed or gave up. It reads "run"
        // only for the first attempt and "try again" afterwards, and it ignores taps while the UI
        // is busy.
        if (showRunButton && (run == null || run is AcceptanceRun.Failed || run is AcceptanceRun.GaveUp)) {
            Text(
                if (run == null) tr("emp.acceptance_run_btn") else tr("common.try_again"),
                modifier = Modifier.testTag("employee.acceptance.run")
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(DS.mint)
                    .clickable(enabled = !state.busy) { appState.runAcceptance(employee.id, null) }
                    .padding(vertical = 10.dp),
                color = DS.deepInk,
                textAlign = TextAlign.Center,
                style = DS.sans(12.5f, FontWeight.Bold)
            )
        }
    }
}

/** Lines for missing or pending permissions, plus an entry that opens the grant sheet. */
@Composable
private fun permGapRows(readiness: EmployeeReadiness) {
    // Gaps are derived from the readiness snapshot. If none apply, nothing is drawn and no sheet
    // state is created.
    val gaps = EmployeeGaps.of(readiness)
    if (!gaps.any) return
    // Local to this composable, so the grant sheet is open only while this block stays composed.
    // The sheet's callback closes it.
    var showGrantSheet by remember { mutableStateOf(false) }
    // Severity order is core gaps in red, then pending in amber, then skill gaps in a muted
    // colour. Each line is drawn only when its list is non-empty.
    if (gaps.core.isNotEmpty()) {
        gapLine("employee.gap.core", "emp.missing_core_perms", gaps.core, DS.red)
    }
    if (gaps.pending.isNotEmpty()) {
        gapLine("employee.gap.pending", "emp.pending_perms", gaps.pending, DS.amber)
    }
    if (gaps.skill.isNotEmpty()) {
        gapLine("employee.gap.skill", "emp.missing_perms", gaps.skill, DS.inkA(0.6f))
    }
    // The grant entry depends on EmployeeGaps.showGrantExit, not merely on any gap being present.
    if (gaps.showGrantExit) {
        Text(
            EmployeeL10n.t("emp.gap_how_to"),
            modifier = Modifier
                .testTag("employee.gap.grantExit")
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(DS.mint)
                .clickable { showGrantSheet = true }
                .padding(vertical = 10.dp),
            color = DS.deepInk,
            textAlign = TextAlign.Center,
            style = DS.sans(12.5f, FontWeight.Bold),
        )
    }
    if (showGrantSheet) {
        PermGrantSheet { showGrantSheet = false }
    }
}

@Composable
private fun gapLine(testTag: String, key: String, pairs: List<String>, color: Color) {
    // The translated template's "{0}" placeholder is replaced with PermL10n's rendering of the
    // permission list. A template without "{0}" is shown unchanged.
    Text(
        EmployeeL10n.t(key).replace("{0}", PermL10n.list(pairs)),
        modifier = Modifier
            .testTag(testTag)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 9.dp, vertical = 7.dp),
        color = color,
        style = DS.sans(11.5f, FontWeight.SemiBold),
    )
}

// Draws the block that shows whether an employee is assigned to the
// current workspace, with its badge, principal text and assign or unassign action.
@Composable
private fun workspaceAssignmentBlock(employee: AIEmployee, state: AppUiState, app: AppState) {
    // Null when no workspace is open. The action button below is then disabled, though the badge
    // is still drawn.
    val workspaceId = state.workspace?.id
    val assigned = employee.isAssignedTo(workspaceId)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(EmployeeL10n.t("employee.assign_title"), color = DS.inkA(0.55f), style = DS.sans(11f, FontWeight.Bold))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssignmentBadge(employee, workspaceId)
            Spacer(Modifier.weight(1f))
            // Only the first eight characters of a non-empty principal id are shown.
            employee.principalId?.takeIf { it.isNotEmpty() }?.let {
                Text(it.take(8), modifier = Modifier.testTag("employee.principal"), color = DS.inkA(0.35f), style = DS.mono(9.5f))
            }
        }
        Text(EmployeeL10n.t("employee.assign_semantics"), color = DS.inkA(0.5f), style = DS.sans(10.5f))
        // Colour, label and test tag all follow the current assignment. The click sends the
        // opposite value, so the same button toggles between assign and unassign.
        val actionColor = if (assigned) DS.amber else DS.mint
        val actionLabel = if (assigned) "employee.unassign_btn" else "employee.assign_btn"
        Text(
            text = EmployeeL10n.t(actionLabel),
            modifier = Modifier
                .testTag(if (assigned) "employee.unassignHere" else "employee.assignHere")
                .clip(RoundedCornerShape(12.dp))
                .background(actionColor.copy(alpha = 0.12f))
                .clickable(enabled = workspaceId != null && !state.busy) { app.setEmployeeAssigned(employee.id, !assigned) }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            color = actionColor,
            style = DS.sans(12.5f, FontWeight.Bold),
        )
        if (assigned) {
            Text(EmployeeL10n.t("employee.unassign_note"), color = DS.inkA(0.5f), style = DS.sans(10.5f))
        }
    }
}

// Draws the assignment block for an employee: a column with a tappable card that
// assigns or clears the task, or a notice when the employee cannot take one.
@Composable
private fun assignBlock(employee: AIEmployee, uiState: AppUiState, appState: AppState) {
    // Compares against the single employee id held in assignTo, so at most one employee shows the
    // active state at a time.
    val isAssigned = uiState.assignTo == employee.id
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Employees that cannot take an assignment get only the amber notice and no tappable card.
        if (employee.canTakeAssignment) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isAssigned) DS.mint else DS.mint.copy(alpha = 0.12f))
                    .then(
                        if (isAssigned) Modifier else Modifier.border(
                            1.dp, DS.mint.copy(alpha = 0.35f), RoundedCornerShape(14.dp),
                        ),
                    )
                    .clickable {
                        // Tapping the active card clears the assignment. Tapping an inactive one
                        // makes this employee the assignment target.
                        if (isAssigned) appState.clearAssignment()
                        else appState.assign(employee.id)
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (isAssigned) tr("emp.give_task_active") else tr("emp.give_task"),
                    style = DS.sans(13f, FontWeight.Bold),
                    color = if (isAssigned) DS.deepInk else DS.mint,
                )
            }
            if (isAssigned) {
                Text(
                    tr("emp.assign_note"),
                    style = DS.sans(10.5f),
                    color = DS.inkA(0.5f),
                )
            }
        } else {
            Text(
                tr("emp.assign_no_machine"),
                style = DS.sans(11f),
                color = DS.amber,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.amber.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
            )
        }
    }
}

// Lists up to six unfinished commands attributed to this employee.
@Composable
private fun recentWork(employee: AIEmployee, state: AppUiState) {
    // An explicit employee id wins; otherwise the claiming device decides;
    // unclaimed commands count when pending, blocked or local.
    val mine = state.commands.filter { c ->
        if (c.isFinished) false
        else (c.employeeId?.trim()?.takeIf { it.isNotEmpty() }?.let { it == employee.id }
            ?: (c.claimedBy?.takeIf { it.isNotEmpty() }?.let { it == employee.deviceId }
                ?: (c.status == "pending" || c.isBlocked || c.isLocal)))
    }.take(6)
    // In mine, a blank or whitespace employee id counts as absent. For example, an unfinished
    // pending command with employeeId "  " and no claimedBy is listed here for every employee. At
    // most the first six matches in state.commands order are kept.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(
            tr("emp.recent_work"),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp),
            color = DS.inkA(0.35f),
        )
        // An empty filter result shows a single queue note instead of rows.
        if (mine.isEmpty()) {
            Text(tr("emp.nothing_yet_queue"), style = DS.sans(11.5f), color = DS.inkA(0.45f))
        } else {
            for (c in mine) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(statusTint(c.status)))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            c.text,
                            style = DS.sans(12.5f),
                            color = DS.ink2,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Blocked commands show how many tasks they wait on. When dependsOn is
                        // null or empty, the count is zero and the single-task wording is used.
                        if (c.isBlocked) {
                            val n = (c.dependsOn ?: emptyList()).size
                            Text(
                                if (n > 0) tr("team.waiting_n_tasks", n) else tr("team.waiting_one_task"),
                                style = DS.sans(10f),
                                color = DS.cyan,
                            )
                        } else if (c.claimedBy.isNullOrEmpty()) {
                            Text(tr("emp.not_picked_up"), style = DS.sans(10f), color = DS.inkA(0.4f))
                        }
                    }
                }
            }
        }
    }
}

// The results section: lists up to eight finished, non-local commands that belong to this
// employee (by employee id, or else by the claiming device), newest first.
@Composable
private fun results(employee: AIEmployee, state: AppUiState,
    appState: AppState, openChangesId: String?, toggle: (String?) -> Unit,) {
    // Sorted newest first by parsed completedAt. A time parseIso returns null for maps to
    // Long.MIN_VALUE, so such commands sink to the end before the first eight are kept.
    val commands = state.commands
        .filter { c ->
            c.isFinished && !c.isLocal && run {
                // The employee id is trimmed, and a blank id falls through to the device check, as
                // in recentWork.
                val employeeId = c.employeeId?.trim()?.takeIf { it.isNotEmpty() }
                if (employeeId != null) {
                    employeeId == employee.id
                } else {
                    // Without an employee id, fall back to the device that claimed the command.
                    val claimedBy = c.claimedBy
                    // An empty or null claimedBy never matches, even when the employee's deviceId
                    // is also empty.
                    !claimedBy.isNullOrEmpty() && claimedBy == employee.deviceId
                }
            }
        }
        .sortedByDescending { c -> parseIso(c.completedAt) ?: Long.MIN_VALUE }
        .take(8)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            tr("emp.what_came_out"),
            color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp),
        )
        // A missing device id takes precedence, so the no-machine note replaces the list even when
        // commands matched by employee id.
        when {
            employee.deviceId.isNullOrEmpty() ->
                Text(tr("emp.no_machine_nothing_ran"), color = DS.inkA(0.45f), style = DS.sans(11.5f))
            commands.isEmpty() ->
                Text(tr("emp.nothing_finished_running_above"), color = DS.inkA(0.45f), style = DS.sans(11.5f))
            else -> commands.forEach { c -> resultRow(c, state, appState, openChangesId, toggle) }
        }
    }
}

// Draws one result row: status dot, title, end tag, summary or error,
// and the changes and replay links.
@Composable
private fun resultRow(
    c: Command,
    state: AppUiState,
    appState: AppState,
    openChangesId: String?,
    toggle: (String?) -> Unit,
) {
    // openChangesId holds at most one command id, so only one row in the list can show its changes
    // at a time.
    val changesOpen = openChangesId == c.id

    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        // Title line: status dot, message title, end tag.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.padding(top = 6.dp).size(5.dp)
                    .clip(CircleShape).background(statusTint(c.status)),
            )
            Text(
                c.text, style = DS.sans(12.5f, FontWeight.SemiBold),
                color = DS.ink2, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // endTag gives the end label. Its colour follows endedWell, not the label text.
            Text(
                endTag(c),
                style = DS.mono(9.5f, FontWeight.Bold),
                color = if (c.endedWell) DS.mint else DS.amber,
            )
        }

        // Summary, or a note that the run had none.
        val summary = c.summary?.trim()
        // The summary is trimmed first, so a whitespace-only summary shows the "no summary" note.
        if (!summary.isNullOrEmpty()) {
            Text(
                summary, style = DS.sans(11.5f), color = DS.inkA(0.62f),
                modifier = Modifier.padding(start = 13.dp),
            )
        } else {
            Text(
                tr("emp.no_summary_this_run"), style = DS.sans(11.0f),
                color = DS.inkA(0.4f),
                modifier = Modifier.padding(start = 13.dp),
            )
        }

        val err = c.error
        // Errors are capped at three lines with an ellipsis, in mono red.
        if (!err.isNullOrEmpty()) {
            Text(
                err, style = DS.mono(10.5f), color = DS.red,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 13.dp),
            )
        }

        // "See changes" footer.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(start = 13.dp),
        ) {
            val filesTouched = c.filesTouched
            // filesTouched is tri-state: true means files changed, false means none did, and null
            // means the run did not report.
            when (filesTouched) {
                true -> Text(tr("emp.changed_files"), style = DS.sans(10.5f), color = DS.cyan)
                false -> Text(tr("emp.no_files_changed"), style = DS.sans(10.5f), color = DS.inkA(0.4f))
                null -> Text(tr("emp.didnt_report_changes"), style = DS.sans(10.5f), color = DS.inkA(0.32f))
            }
            // Tapping the open row passes null and collapses it. Tapping a closed row passes its
            // id, which also collapses any other open row.
            Text(
                if (changesOpen) tr("emp.hide_changes") else tr("emp.see_changes"),
                style = DS.sans(10.5f, FontWeight.SemiBold), color = DS.cyan,
                modifier = Modifier.clickable { toggle(if (changesOpen) null else c.id) },
            )
            Spacer(Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .clickable { appState.openReplay(c.id) }
                    .padding(4.dp),
            ) {
                Text(tr("common.replay"), style = DS.sans(10.5f, FontWeight.SemiBold), color = DS.cyan)
                Text("›", style = DS.sans(12.0f), color = DS.cyan)
            }
        }

        if (changesOpen) {
            // Expanding the changes also shows the produced artifacts above the raw diff.
            val empName = state.employees?.firstOrNull { it.id == c.employeeId }?.name
            ArtifactStrip(
                state, appState, c.id,
                c.text, empName,
                Modifier.padding(start = 13.dp),
            )
            diffBlock(c.id, state, appState)
        }
    }
}

// Diff block for one command's changes: shows the loading, failure, empty and per-file states.
@Composable
private fun diffBlock(commandId: String, state: AppUiState, appState: AppState) {
    // Null means no outcome is recorded yet for this command. The loading text and the
    // ensureChanges effect cover that case.
    val out = state.changesOutcomes[commandId]
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(9.dp)
            .padding(start = 13.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (out) {
            null -> {
                Text(tr("emp.loading_changes"), color = DS.inkA(0.40f), style = DS.sans(11f))
                // Keyed on commandId, so the load starts once per id and is not relaunched on
                // each recomposition while the outcome is still null.
                LaunchedEffect(commandId) { appState.ensureChanges(commandId) }
            }
            is ChangesOutcome.Failed -> {
                Text(tr("emp.changes_unreadable"), color = DS.amber, style = DS.sans(11f))
            }
            is ChangesOutcome.Ok -> {
                // A missing change, an unavailable message and an empty file list are tested in
                // that order, and the first that applies is shown. Only when all three pass is the
                // diff drawn.
                val ch = out.change
                if (ch == null) {
                    Text(tr("emp.no_changes_run"), color = DS.inkA(0.50f), style = DS.sans(11f))
                } else if (!ch.unavailable.isNullOrEmpty()) {
                    Text(ch.unavailable, color = DS.inkA(0.55f), style = DS.sans(11f))
                } else if (ch.files.isNullOrEmpty()) {
                    Text(tr("emp.no_changed_files_run"), color = DS.inkA(0.50f), style = DS.sans(11f))
                } else {
                    // Totals default missing counts to zero. added 14 with deleted null shows "+14
                    // −0".
                    Text("+${ch.added ?: 0}  −${ch.deleted ?: 0}", color = DS.mint, style = DS.mono(10.5f, FontWeight.Bold))
                    // At most twelve files are listed, and each shows at most its first six hunk
                    // lines.
                    ch.files.take(12).forEach { f ->
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                Text(f.path, color = DS.ink2, style = DS.mono(10.5f), maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                Text("+${f.added ?: 0} −${f.deleted ?: 0}", color = DS.inkA(0.45f), style = DS.mono(9.5f))
                            }
                            val hunk = f.hunk
                            if (!hunk.isNullOrEmpty()) {
                                Text(hunk.split("\n").take(6).joinToString("\n"),
                                    color = DS.inkA(0.55f), style = DS.mono(9.5f))
                            }
                        }
                    }
                    // The partial note shows only for an explicit true. Null truncated is treated
                    // like false.
                    if (ch.truncated == true) {
                        Text(tr("emp.partial_diff"), color = DS.inkA(0.40f), style = DS.sans(10f))
                    }
                }
            }
        }
    }
}

/**
 * A partial success overrides the status-based label whatever the status is.
 */
private fun endTag(c: Command): String = if (c.partialSuccess) tr("emp.partially_done_lc") else endTagOfStatus(c.status)

/**
 * Statuses not listed here, including ones still in progress, fall through to "ended".
 */
private fun endTagOfStatus(status: String): String = when (status) {
    "failed" -> "failed"
    "dependency_failed" -> tr("emp.never_ran_dep_failed")
    "unsupported" -> tr("emp.not_supported_there")
    "done" -> "finished"
    else -> "ended"
}

@Composable
private fun skills(employee: AIEmployee) {
    val template = employee.template
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tr("role.what_they_do"), color = DS.inkA(0.35f), style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))
        // Without a template, only the heading is drawn, with no skills, workflow or runtime line.
        if (template != null) {
            template.skills.forEach { skill ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("·", color = DS.mint, style = DS.sans(12.5f))
                    Text(skill.displayLabel(), color = DS.ink2, style = DS.sans(12.5f))
                }
            }
        }
        // The template's workflow steps and the runtimes that suit it best.
        if (template != null) {
            // Workflow steps are joined with arrows into one line. An empty list draws nothing.
            val workflow = template.displayWorkflow()
            if (workflow.isNotEmpty()) {
                Text(workflow.joinToString(" → "), color = DS.inkA(0.45f), style = DS.sans(11f), modifier = Modifier.padding(top = 3.dp))
            }
            // Recommended runtime names are joined with " / " into the runs-best-on message.
            val recommendation = template.recommendedRuntimeNames
            if (recommendation.isNotEmpty()) {
                Text(tr("emp.runs_best_on", recommendation.joinToString(" / ")), color = DS.inkA(0.4f), style = DS.sans(10.5f), modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

// Draws the employee's data section: a heading, the noted hints in rows,
// or a fallback note when none exist.
@Composable
private fun dataBlock(employee: AIEmployee) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(tr("emp.works_with"),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp),
            color = DS.inkA(0.35f),
        )
        // A null hint list is treated the same as an empty one.
        val dataHints = employee.dataHints ?: emptyList()

        if (dataHints.isEmpty()) {
            Text(tr("emp.nothing_noted"), style = DS.sans(11.5f), color = DS.inkA(0.45f))
        } else {
            for (hint in dataHints) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text("\u00B7", style = DS.sans(12.5f), color = DS.mint)
                    Text(hint, style = DS.sans(12.5f), color = DS.ink2)
                }
            }
            // The note is drawn only after a non-empty list.
            Text(tr("emp.note_only"), style = DS.sans(11f), color = DS.inkA(0.45f))
        }
    }
}

// Draws the permission comparison block: suggested versus actual permissions, their gaps, and pending items.
@Composable
private fun permissionCompare(employee: AIEmployee) {
    // Suggested permissions come from the template's defaults. They are empty when there is no
    // template, so every allowed key then counts as uncovered.
    val suggested = employee.template?.defaultPermissions ?: emptyMap()
    val actual = employee.devicePermissions
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Text(tr("emp.suggested_vs_actual"), color = DS.inkA(0.35f), style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))

        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(tr("emp.suggested_by_role"), color = DS.inkA(0.45f), style = DS.sans(11f))
            PermChips(suggested, allowed = true)
        }

        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(tr("emp.actually_allowed"), color = DS.inkA(0.45f), style = DS.sans(11f))
            if (actual != null) {
                PermChips(actual)
            } else {
                // Separates a bound device with no permission record from an employee with no
                // device at all.
                val unretrievable = !employee.deviceId.isNullOrEmpty()
                Text(
                    if (unretrievable) tr("emp.no_perm_record_long") else tr("emp.no_machine_compare"),
                    color = DS.amber, style = DS.sans(11.5f)
                )
            }
        }

        if (actual != null) {
            // Only keys in PermCatalog.keys are compared. Permissions outside that catalogue are
            // ignored in both directions.
            val keys = PermCatalog.keys
            // A missing key counts as not granted. With suggested {a: true} and actual {a: false,
            // b: true}, notEnabled is [a] and uncovered is [b].
            val notEnabled = keys.filter { suggested[it] == true && actual[it] != true }
            val uncovered = keys.filter { actual[it] == true && suggested[it] != true }
            if (notEnabled.isEmpty() && uncovered.isEmpty()) {
                Text(tr("emp.rows_match"), color = DS.inkA(0.5f), style = DS.sans(11.5f))
            } else {
                notEnabled.forEach { k ->
                    gapLine(DS.amber, tr("emp.gap_suggested_not_allowed", k))
                }
                uncovered.forEach { k ->
                    gapLine(DS.cyan, tr("emp.gap_allowed_not_suggested", k))
                }
            }
            // Pending permissions are listed only when an actual record exists, joined with
            // commas.
            val pending = employee.devicePermissionsPending
            if (!pending.isNullOrEmpty()) {
                Text(tr("emp.gap_pending", pending.joinToString(", ")), color = DS.inkA(0.55f), style = DS.sans(11f))
            }
        }
        // Drawn at the end whether or not actual permissions were read.
        Text(tr("emp.role_suggests_only"), color = DS.inkA(0.45f), style = DS.sans(11f))
    }
}

@Composable
private fun gapLine(color: Color, text: String) {
    // A different overload from the gap line used by readiness. It takes ready text and only tints
    // the bullet.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = color, style = DS.sans(11.5f))
        Text(text, color = DS.ink2, style = DS.sans(11.5f))
    }
}

@Composable
private fun machineBlock(employee: AIEmployee, ui: AppUiState, state: AppState) {
    // A null runner list is treated as empty and shows the no-machine note.
    val runners: List<Runner> = ui.runners ?: emptyList()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(tr("emp.which_machine"), color = DS.inkA(0.35f),
            style = DS.mono(10.0f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))
        if (runners.isEmpty()) {
            Text(tr("emp.no_machine_here"), color = DS.amber, style = DS.sans(11.5f))
        } else {
            runners.forEach { runner ->
                val isOn = employee.deviceId == runner.deviceId
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isOn) DS.mint.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f))
                    .clickable { if (!isOn) bindToRunner(state, employee, false, runner) }
                    .padding(11.dp)
                Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Filled dot for a live runner, hollow ring otherwise
                    Box(
                        Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (runner.isAlive) DS.mint else Color.Transparent)
                            .then(
                                if (runner.isAlive) Modifier
                                else Modifier.border(1.2.dp, DS.inkA(0.38f), CircleShape)
                            ),
                    )
                    // Single-argument friendly name, one line with an ellipsis, taking the
                    // remaining width.
                    Text(
                        MachineName.friendly(runner.deviceId),
                        modifier = Modifier.weight(1f),
                        color = DS.ink2, style = DS.sans(12.5f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // A tick marks the runner the employee is bound to.
                    if (isOn) Text("✓", color = DS.mint, style = DS.sans(12.0f, FontWeight.Bold))
                }
            }
            Text(tr("emp.binding_note"), color = DS.inkA(0.45f), style = DS.sans(11.0f))
        }
    }
}

// Binds the employee to the runner's device, or to an empty device id when [clear] is set.
private fun bindToRunner(app: AppState, emp: AIEmployee, clear: Boolean, runner: Runner) {
    // Forwards to AppState.bindEmployee with the runner's device id, or with an empty string when
    // clear is set.
    app.bindEmployee(emp.id, if (clear) "" else runner.deviceId)
}

// Collapsible advanced section of the employee detail view: device, runtime, heartbeat,
// template and capability details, plus a link to the agent settings.
@Composable
private fun advancedBlock(
    emp: AIEmployee, state: AppUiState, app: AppState,
    expanded: Boolean, onToggle: (Boolean) -> Unit
) {
    Column(
        Modifier.fillMaxWidth()
            .background(Color.Black.copy(0.3f), RoundedCornerShape(16.dp))
            .border(1.dp, DS.hair, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The whole header row toggles, reporting the negated expanded value to the caller.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle(!expanded) }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                tr("emp.advanced"),
                color = DS.inkA(0.4f),
                style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp)
            )
            Spacer(Modifier.weight(1f))
            // Shows a minus sign while expanded and a plus while collapsed.
            Text(
                if (expanded) "\u2212" else "+",
                color = DS.inkA(0.4f),
                style = DS.sans(13f, FontWeight.Bold)
            )
        }
        if (expanded) {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // A missing device id shows an em dash in both the friendly-name row and the
                // raw-id row.
                kv(tr("common.device"), emp.deviceId?.let { MachineName.friendly(it) } ?: "\u2014")
                kv(tr("emp.device_id"), emp.deviceId ?: "\u2014")
                // Falls back to the not-registered text when runtimeOf finds no runtime.
                kv(tr("common.runtime"), runtimeOf(emp, state) ?: tr("emp.not_registered"))
                // The heartbeat row needs both the alive flag and the seconds value. A bound
                // device lacking either shows "can't read", and no device omits the row.
                if (emp.deviceAlive != null && emp.deviceSecondsAgo != null) {
                    kv(tr("emp.heartbeat"),
                        if (emp.deviceAlive!!) tr("emp.seconds_ago", emp.deviceSecondsAgo!!)
                        else                   tr("emp.stale_last_seen", emp.deviceSecondsAgo!!))
                } else if (!emp.deviceId.isNullOrEmpty()) {
                    kv(tr("emp.heartbeat"), tr("emp.cant_read"))
                }
                kv(tr("emp.template"), emp.templateId)
                val caps = emp.template?.displayCapabilities()
                // Capabilities appear only when the template has a non-empty list, joined with
                // commas.
                if (!caps.isNullOrEmpty()) kv(tr("emp.needs"), caps.joinToString(", "))
                Text(tr("emp.perms_in_settings"),
                    color = DS.inkA(0.45f), style = DS.sans(11f))
                // Opens the agents view through AppState, where the settings text above points for
                // permissions.
                Text(tr("emp.open_settings"),
                    style = DS.sans(12f, FontWeight.SemiBold), color = DS.cyan,
                    modifier = Modifier.clickable { app.openAgents() }
                        .padding(vertical = 2.dp))
            }
        }
    }
}

/** A monospaced label/value row with a fixed-width label column. */
@Composable
private fun kv(label: String, v: String) {
    // The 88dp label column keeps values aligned across rows. Long labels wrap rather than push
    // the value sideways.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            label, modifier = Modifier.width(88.dp), color = DS.inkA(0.40f),
            style = DS.mono(10f),
        )
        Text(v, color = DS.ink2, style = DS.mono(10.5f))
    }
}

@Composable
private fun dismissButton(onClick: () -> Unit) {
    // Full-width red text on a faint destructive background that only invokes the given callback.
    Text(
        text = tr("emp.dismiss_btn"), color = DS.red, style = DS.sans(12f, FontWeight.SemiBold),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DS.destructive.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    )
}

/** Which host runtime drives this employee, read from the agent rows of its device. */
private fun runtimeOf(employee: AIEmployee, state: AppUiState): String? {
    // Returns null with no device. Otherwise it picks the first agent row on that device with a
    // non-empty runtime, and null when agents or the list is absent.
    val device = employee.deviceId
    if (device.isNullOrEmpty()) return null
    return state.agents?.agents?.firstOrNull { it.device == device && !it.runtime.isNullOrEmpty() }?.runtime
}

/** Where the employee may work: anywhere, this workspace, or only other workspaces. */
@Composable
fun AssignmentBadge(employee: AIEmployee, workspaceId: String?) {
    // An empty list means unrestricted, which isAssignedTo alone would read as "elsewhere".
    val (text, color) = when {
        // Checked in order: unrestricted, assigned to this workspace, otherwise elsewhere. For the
        // elsewhere badge, "%d" becomes the count of assigned workspaces, so two gives "2".
        employee.isUnrestricted() -> EmployeeL10n.t("employee.badge_unrestricted") to DS.inkA(0.6f)
        employee.isAssignedTo(workspaceId) -> EmployeeL10n.t("employee.badge_here") to DS.mint
        else -> EmployeeL10n.t("employee.badge_elsewhere")
            .replace("%d", employee.assignedWorkspaces.size.toString()) to DS.amber
    }
    // Pill text tinted by the chosen colour on a 12% background, tagged for tests.
    Text(
        text,
        modifier = Modifier
            .testTag("employee.assignmentBadge")
            .clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color,
        style = DS.sans(11f, FontWeight.Bold),
    )
}
