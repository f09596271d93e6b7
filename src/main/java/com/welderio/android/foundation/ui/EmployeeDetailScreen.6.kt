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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Draws the block that shows whether an employee is assigned to the
// current workspace, with its badge, principal text and assign or unassign action.
@Composable
private fun workspaceAssignmentBlock(employee: AIEmployee, state: AppUiState, app: AppState) {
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
            // The weighted spacer pushes the principal id to the row's right edge.
            Spacer(Modifier.weight(1f))
            // A null or empty principal id shows nothing; otherwise only the first 8 characters
            // show, so "abcdef123456" becomes "abcdef12", and shorter ids show whole.
            employee.principalId?.takeIf { it.isNotEmpty() }?.let {
                Text(it.take(8), modifier = Modifier.testTag("employee.principal"), color = DS.inkA(0.35f), style = DS.mono(9.5f))
            }
        }
        Text(EmployeeL10n.t("employee.assign_semantics"), color = DS.inkA(0.5f), style = DS.sans(10.5f))
        // Amber marks the unassign action and mint the assign action, so colour and label always
        // switch together.
        val actionColor = if (assigned) DS.amber else DS.mint
        val actionLabel = if (assigned) "employee.unassign_btn" else "employee.assign_btn"
        // Tapping requests the opposite of the current state; the tap is ignored while there is no
        // workspace or while the state is busy, so no toggle can start without a target or during
        // another operation. The test tag changes with the state.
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
        // The note appears only while the employee is assigned.
        if (assigned) {
            Text(EmployeeL10n.t("employee.unassign_note"), color = DS.inkA(0.5f), style = DS.sans(10.5f))
        }
    }
}
