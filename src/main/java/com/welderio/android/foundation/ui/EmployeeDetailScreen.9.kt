package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.isLocal
import com.welderio.android.foundation.data.parseIso
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// The results section: lists up to eight finished, non-local commands that belong to this
// employee (by employee id, or else by the claiming device), newest first.
@Composable
private fun results(employee: AIEmployee, state: AppUiState,
    appState: AppState, text: String, onAction: (String) -> Unit,) {
    // Commands whose completedAt is null or fails to parse sort as Long.MIN_VALUE, so they fall to
    // the end and are the first to be cut by the limit of eight.
    val commands = state.commands
        .filter { c ->
            c.isFinished && !c.isLocal && run {
                // A blank or whitespace-only employee id counts as absent and falls through to the
                // device match. Any other id decides alone, even when the device matches.
                val employeeId = c.employeeId?.trim()?.takeIf { it.isNotEmpty() }
                if (employeeId != null) {
                    employeeId == employee.id
                } else {
                    // Without an employee id, fall back to the device that claimed the command.
                    val claimedBy = c.claimedBy
                    // An empty claimedBy never matches, even an employee whose deviceId is also
                    // empty.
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
        when {
            // This check comes first, so an employee without a device shows this message even if
            // commands matched by employee id.
            employee.deviceId.isNullOrEmpty() ->
                Text(tr("emp.no_machine_nothing_ran"), color = DS.inkA(0.45f), style = DS.sans(11.5f))
            commands.isEmpty() ->
                Text(tr("emp.nothing_finished_running_above"), color = DS.inkA(0.45f), style = DS.sans(11.5f))
            else -> commands.forEach { c -> resultRow(c, state, appState, text, onAction) }
        }
    }
}
