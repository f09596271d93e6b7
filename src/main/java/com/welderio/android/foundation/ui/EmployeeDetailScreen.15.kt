package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.Runner
import com.welderio.android.foundation.data.isAlive
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

@Composable
private fun gapLine(color: Color, text: String) {
    // Top alignment keeps the dot level with the first line when the text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = color, style = DS.sans(11.5f))
        Text(text, color = DS.ink2, style = DS.sans(11.5f))
    }
}

/**
 * Lists every runner and marks the one whose device the employee is bound to.
 */
@Composable
private fun machineBlock(employee: AIEmployee, ui: AppUiState, state: AppState) {
    // A null runner list is treated as empty, which shows the no-machine message instead of rows.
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
                // Clip comes before background and clickable so the tint and ripple follow the
                // rounded corners. Padding comes last so the padded area is tappable too. Tapping
                // the row that is already bound does nothing, so the switch is only requested for
                // a different runner.
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isOn) DS.mint.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f))
                    .clickable { if (!isOn) state.switchEmployeeMachine(employee.employeeId, runner.deviceId) }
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
                    // Weight gives the name all remaining width, which keeps the checkmark pinned
                    // to the end. Long names are cut to one line.
                    Text(
                        MachineName.friendly(runner.deviceId),
                        modifier = Modifier.weight(1f),
                        color = DS.ink2, style = DS.sans(12.5f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (isOn) Text("✓", color = DS.mint, style = DS.sans(12.0f, FontWeight.Bold))
                }
            }
            // This note appears only when at least one runner is listed.
            Text(tr("emp.binding_note"), color = DS.inkA(0.45f), style = DS.sans(11.0f))
        }
    }
}
