package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.displayLabel
import com.welderio.android.foundation.data.displayWorkflow
import com.welderio.android.foundation.data.recommendedRuntimeNames
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.ui.theme.DS

/**
 * A partial success always overrides the status, so a command with partialSuccess set never shows
 * a status-based tag.
 */
private fun endTag(c: Command): String = if (c.partialSuccess) tr("emp.partially_done_lc") else endTagOfStatus(c.status)

/**
 * Any status not listed, including an empty string, falls through to "ended".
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
            val workflow = template.displayWorkflow()
            if (workflow.isNotEmpty()) {
                // Steps read as a chain, e.g. ["Plan", "Draft"] becomes "Plan → Draft"; an empty
                // workflow is left out rather than shown as a blank line.
                Text(workflow.joinToString(" → "), color = DS.inkA(0.45f), style = DS.sans(11f), modifier = Modifier.padding(top = 3.dp))
            }
            val recommendation = template.recommendedRuntimeNames
            if (recommendation.isNotEmpty()) {
                // Names are joined before formatting, so ["A", "B"] reaches the translated string
                // as the single argument "A / B".
                Text(tr("emp.runs_best_on", recommendation.joinToString(" / ")), color = DS.inkA(0.4f), style = DS.sans(10.5f), modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}
