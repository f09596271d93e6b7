package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.EmployeeStatus
import com.welderio.android.foundation.data.displayName
import com.welderio.android.foundation.data.displayRole
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.ui.theme.DS

// Accessors for the detail screen's remembered state.
private fun employeeDetailFlag(flag: MutableState<Boolean>): Boolean { return flag.value }

private fun setEmployeeDetailFlag(flag: MutableState<Boolean>, z: Boolean) { flag.value = z }

private fun dismissDialogShown(flag: MutableState<Boolean>): Boolean { return flag.value }

private fun setDismissDialogShown(flag: MutableState<Boolean>, z: Boolean) { flag.value = z }

private fun employeeDetailText(text: MutableState<String>): String { return text.value }

// Closes the dismiss dialog and dismisses the employee.
private fun dismissAndClose(state: AppState, employee: AIEmployee, flag: MutableState<Boolean>) { setDismissDialogShown(flag, false); state.dismissEmployee(employee.id) }

@Composable
private fun headline(employee: AIEmployee) {
    val status = EmployeeStatus.of(employee.status)
    val template = employee.template
    // Background and border come before padding, so the 16dp padding sits inside the rounded card.
    Column(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.045f), RoundedCornerShape(18.dp)).border(1.dp, Color.White.copy(alpha = 0.09f), RoundedCornerShape(18.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = employee.name, color = DS.ink, style = DS.sans(22.0f, FontWeight.ExtraBold))
        // When the template is null, the raw templateId is shown instead of the name and role
        // pair.
        Text(text = if (template != null) displayName(template) + " \u00b7 " + displayRole(template) else employee.templateId, color = DS.inkA(0.55f), style = DS.sans(12.0f))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the fill is circular. A filled status gets a solid
            // dot. Otherwise the dot is transparent with a 1.4dp ring in the status tint at 80%
            // alpha, so both kinds share the 8dp size.
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (status.filled) tint(status) else Color.Transparent).then(if (status.filled) Modifier else Modifier.border(1.4f.dp, tint(status).copy(alpha = 0.8f), CircleShape)))
            Text(text = status.label, color = tint(status), style = DS.sans(13.0f, FontWeight.Bold))
        }
        val s = employee.deviceCurrentTask
        // Both null and empty tasks skip the block, so no label ever appears without text under
        // it.
        if (!s.isNullOrEmpty()) {
            labelled(tr("emp.machine_running")) {
                Text(text = s)
            }
        }
        val num = employee.doneTodayOnDevice
        // Only null hides this row; a count of zero still shows as "0".
        if (num != null) {
            labelled(tr("emp.finished_today")) {
                Text(text = num.toString())
            }
        }
    }
}

/**
 * Puts a small, dimmed mono caption 3dp above the given content.
 */
@Composable
private fun labelled(s: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(text = s, color = DS.inkA(0.35f), letterSpacing = 1.1.sp, style = DS.mono(9.5f, FontWeight.Bold))
        content()
    }
}
