package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * Detail screen for the focused employee: trail bar, the employee's blocks
 * (or a notice when none is selected), the command composer, and the
 * dismissal confirmation dialog.
 */
@Composable
fun EmployeeDetailScreen(ui: AppUiState, state: AppState) {
    // Null either when the list itself is null or when no entry matches focusedEmployeeId; both
    // cases fall through to the notice branch below.
    val employee = ui.employees?.firstOrNull { it.id == ui.focusedEmployeeId }
    // Remembered without a key, so the expanded state carries over when the focused employee
    // changes.
    val advancedExpanded = remember { mutableStateOf(false) }

    var dialogOpen by remember { mutableStateOf(false) }
    // Key of the result room currently open, or null when none is.
    var resultRoom by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth()) {
        TrailBar(
            tr("emp.title"),
            subtitle = ui.workspace?.name,
            onBack = { state.back() },
        )
        // weight(1f) lets only this column scroll while the trail bar and composer stay fixed.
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
                // Keyed on both id and snapshotAbsent, so it runs again when focus moves to
                // another employee. Once reasons arrive, the key changes and the rerun does
                // nothing. A null readiness counts as not absent and never triggers hydration.
                LaunchedEffect(employee.id, snapshotAbsent) {
                    if (snapshotAbsent) state.hydrateEmployee(employee.id)
                }

                headline(employee)
                readinessBlock(employee, ui, state)
                workspaceAssignmentBlock(employee, ui, state)
                assignBlock(employee, ui, state)
                recentWork(employee, ui)
                results(
                    employee,
                    ui,
                    state,
                    resultRoom,
                    { resultRoom = it },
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
                // This only opens the dialog; nothing is dismissed until the user confirms.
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
                    Text(
                        tr("emp.none_selected"), color = DS.amber,
                        style = DS.sans(14f, FontWeight.Bold),
                    )
                    // A null list and a list without the focused id get different sub lines. Only
                    // the null case says the list could not be read.
                    Text(
                        if (ui.employees == null) tr("emp.list_unreadable")
                        else tr("emp.pick_someone"),
                        color = DS.inkA(0.60f),
                        style = DS.sans(11.5f),
                    )
                }
            }
        }
        CommandComposer(ui, state,
            Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }

    // The employee guard keeps the dialog from showing once the employee is gone from the list,
    // since confirm needs employee.id.
    if (dialogOpen && employee != null) {
        // Confirm reads lastActionError straight after dismissEmployee returns, so the result must
        // be recorded before that call returns.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = { Eyebrow(tr("emp.dismiss_sentence"), color = DS.terminal, size = 9.5f) },
            text = {
                Text(
                    tr("files.permanent"),
                    color = DS.paper, style = DS.sans(11f),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    state.dismissEmployee(employee.id)
                    // Only hop home when the dismiss actually applied — a
                    // failed dismissal must not yank the user off-page.
                    if (state.uiState.value.lastActionError == null) state.resetWorkspace()
                    dialogOpen = false
                }) {
                    Text(tr("emp.seal_it"), color = DS.terminal,
                        style = DS.sans(11f, FontWeight.Bold, letterSpacing = 1f))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) {
                    Text(tr("emp.step_back"), color = DS.paper,
                        style = DS.sans(11f, FontWeight.Bold, letterSpacing = 1f))
                }
            },
            containerColor = DS.terminal,
        )
    }
}
