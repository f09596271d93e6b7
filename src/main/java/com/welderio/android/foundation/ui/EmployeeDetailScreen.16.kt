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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.Runner
import com.welderio.android.foundation.data.displayCapabilities
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Binds the employee to the runner's device, or to an empty device id when [clear] is set.
private fun machineBlockLambda(app: AppState, emp: AIEmployee, clear: Boolean, runner: Runner) {
    app.bindEmployee(emp.id, if (clear) "" else runner.deviceId)
}

// Collapsible advanced section of the employee detail view: device, runtime, heartbeat,
// template and capability details, plus a link to the agent settings.
@Composable
private fun advancedBlock(
    emp: AIEmployee, state: AppUiState, app: AppState,
    machineOpen: Boolean, onToggle: (Boolean) -> Unit
) {
    Column(
        Modifier.fillMaxWidth()
            .background(Color.Black.copy(0.3f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(0.07f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The whole header row is the tap target. It hands back the inverted open state, so the
        // caller owns the toggle.
        Row(
            Modifier.fillMaxWidth().clickable { onToggle(!machineOpen) }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                tr("emp.advanced"),
                color = DS.inkA(0.4f),
                style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp)
            )
            // Pushes the open/closed marker to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                if (machineOpen) "\u2212" else "+",
                color = DS.inkA(0.4f),
                style = DS.sans(13f, FontWeight.Bold)
            )
        }
        // Collapsed, only the header is composed.
        if (machineOpen) {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Without a device id, both device rows show an em dash instead of a blank.
                kv(tr("common.device"), emp.deviceId?.let { MachineName.friendly(it) } ?: "\u2014")
                kv(tr("emp.device_id"), emp.deviceId ?: "\u2014")
                // A null runtime is shown as not registered.
                kv(tr("common.runtime"), runtimeOf(emp, state) ?: tr("emp.not_registered"))
                // A heartbeat row appears only when both liveness and age are known. If either is
                // missing but a device id is set, it reads "can't read" instead. With no device at
                // all, the row is left out.
                if (emp.deviceAlive != null && emp.deviceSecondsAgo != null) {
                    kv(tr("emp.heartbeat"),
                        if (emp.deviceAlive!!) tr("emp.seconds_ago", emp.deviceSecondsAgo!!)
                        else                   tr("emp.stale_last_seen", emp.deviceSecondsAgo!!))
                } else if (!emp.deviceId.isNullOrEmpty()) {
                    kv(tr("emp.heartbeat"), tr("emp.cant_read"))
                }
                kv(tr("emp.template"), emp.templateId)
                val caps = emp.template?.let { displayCapabilities(it) }
                // The needs row is left out when there is no template or it yields no
                // capabilities.
                if (!caps.isNullOrEmpty()) kv(tr("emp.needs"), caps.joinToString(", "))
                Text(tr("emp.perms_in_settings"),
                    color = DS.inkA(0.45f), style = DS.sans(11f))
                // Opens the agent settings that the note above points to.
                Text(tr("emp.open_settings"),
                    style = DS.sans(12f, FontWeight.SemiBold), color = DS.cyan,
                    modifier = Modifier.clickable { app.openAgents() }
                        .padding(vertical = 2.dp))
            }
        }
    }
}
