package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Draws the assignment block for an employee: a column with a tappable card that
// assigns or clears the task, or a notice when the employee cannot take one.
@Composable
private fun assignBlock(employee: AIEmployee, uiState: AppUiState, appState: AppState) {
    // True only when this employee's id is the one held in uiState.assignTo, so at most one
    // employee shows as assigned at a time.
    val isAssigned = uiState.assignTo == employee.id
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (employee.canTakeAssignment) {
            // Assigned shows a solid mint fill with no border; unassigned shows a faint tint
            // outlined in the same rounded shape.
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
                        // Tapping toggles: it clears the assignment if this employee holds it,
                        // otherwise assigns it to this employee. isAssigned is read at
                        // composition, so the card must recompose after the state change.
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
            // The note appears only while this employee is the assignment target.
            if (isAssigned) {
                Text(
                    tr("emp.assign_note"),
                    style = DS.sans(10.5f),
                    color = DS.inkA(0.5f),
                )
            }
        } else {
            // Replaces the card entirely, so there is no tap action when canTakeAssignment is
            // false.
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
