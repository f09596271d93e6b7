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
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

// Draws the permission comparison block: suggested versus actual permissions, their gaps, and pending items.
@Composable
private fun permissionCompare(employee: AIEmployee) {
    // Without a template nothing counts as suggested, so every actually allowed catalog key is
    // listed as uncovered.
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
                // A device id with no permission record gets the longer notice. No device id at
                // all means there is no machine to compare against.
                val unretrievable = !employee.deviceId.isNullOrEmpty()
                Text(
                    if (unretrievable) tr("emp.no_perm_record_long") else tr("emp.no_machine_compare"),
                    color = DS.amber, style = DS.sans(11.5f)
                )
            }
        }

        if (actual != null) {
            val keys = PermCatalog.keys
            // Only catalog keys are compared, so entries outside PermCatalog never produce a gap
            // line. A missing entry counts the same as false: suggested {camera: true} with actual
            // {camera: false, mic: true} gives notEnabled [camera] and uncovered [mic].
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
            // Pending items appear only when an actual permission record exists.
            val pending = employee.devicePermissionsPending
            if (!pending.isNullOrEmpty()) {
                Text(tr("emp.gap_pending", pending.joinToString(", ")), color = DS.inkA(0.55f), style = DS.sans(11f))
            }
        }
        Text(tr("emp.role_suggests_only"), color = DS.inkA(0.45f), style = DS.sans(11f))
    }
}
