package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.AcceptancePolicy
import com.welderio.android.foundation.data.AcceptanceRun
import com.welderio.android.foundation.data.CommandStatus
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS
import kotlinx.coroutines.delay

// The acceptance block: an employee's acceptance run status, its tasks, its
// other blockers and its run button.
@Composable
private fun acceptanceBlock(employee: AIEmployee, state: AppUiState, appState: AppState) {
    val run = state.acceptanceRuns[employee.id]
    val showRunButton = AcceptancePolicy.showRunButton(employee)
    // With no run button to offer and no run recorded there is nothing to show, so the whole block
    // is omitted.
    if (!showRunButton && run == null) return

    // A null or blank device id both fall back to the no-machine text.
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
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // Ticks once a second so the waited time stays current.
                LaunchedEffect(run.attempts) {
                    // The loop never exits by itself. It stops when the run leaves WaitingForProbe
                    // and restarts whenever the attempt count changes.
                    while (true) {
                        now = System.currentTimeMillis()
                        delay(1000L)
                    }
                }
                // Elapsed time is whole seconds, truncated and never negative. For example, now
                // 12_500 and startedAt 10_000 give 2, and a startedAt ahead of the clock gives 0.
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
                // A queued run with no tasks gets its own message and never shows the watching or
                // after-done hints.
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
                                // A task without a test id is labelled by the first 8 characters
                                // of its id.
                                Text(
                                    task.testId.ifEmpty { task.id.take(8) },
                                    color = DS.ink2,
                                    style = DS.mono(10f, FontWeight.Bold)
                                )
                                Spacer(Modifier.weight(1f))
                                // The status is part of the test tag, so the tag changes as the
                                // task moves between statuses.
                                Text(
                                    CommandStatus.label(status),
                                    modifier = Modifier.testTag("employee.acceptance.task." + task.id + "." + status),
                                    color = when {
                                        // "done" is green, any other finished status is amber, and
                                        // anything still unfinished is cyan.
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
                    // This uses the same command-row lookup as the rows above, so the hint agrees
                    // with the statuses shown. One unfinished task is enough to keep watching.
                    val stillRunning = run.tasks.any { task ->
                        val status = state.commands.firstOrNull { it.id == task.id }?.status ?: task.status
                        !CommandStatus.isFinished(status)
                    }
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

        val blockers = AcceptancePolicy.otherBlockers(employee)
        // Other blockers are listed only alongside the run button, so they never show without it.
        if (showRunButton && blockers.isNotEmpty()) {
            Text(
                tr("emp.acceptance_other_blockers", blockers.joinToString(" \u00b7 ") { EmployeeL10n.checkName(it.check) }),
                modifier = Modifier.testTag("employee.acceptance.other_blockers"),
                color = DS.amber,
                style = DS.sans(10.5f)
            )
        }

        // The button appears only with no run, a failed run or a given-up run. While submitting,
        // waiting for the probe or queued it is hidden, so a second run cannot be started from
        // here. After a failure or give-up it reads as a retry.
        if (showRunButton && (run == null || run is AcceptanceRun.Failed || run is AcceptanceRun.GaveUp)) {
            Text(
                if (run == null) tr("emp.acceptance_run_btn") else tr("common.try_again"),
                modifier = Modifier.testTag("employee.acceptance.run")
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(DS.mint)
                    .clickable(enabled = !state.busy) { appState.runAcceptance(employee) }
                    .padding(vertical = 10.dp),
                color = DS.deepInk,
                textAlign = TextAlign.Center,
                style = DS.sans(12.5f, FontWeight.Bold)
            )
        }
    }
}
