package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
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
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.isBlocked
import com.welderio.android.foundation.data.isLocal
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Lists up to six unfinished commands attributed to this employee.
@Composable
private fun recentWork(employee: AIEmployee, state: AppUiState) {
    // An explicit employee id wins; otherwise the claiming device decides;
    // unclaimed commands count when pending, blocked or local.
    val mine = state.commands.filter { c ->
        if (c.isFinished) false
        else (c.employeeId?.trim()?.takeIf { it.isNotEmpty() }?.let { it == employee.id }
            ?: (c.claimedBy?.takeIf { it.isNotEmpty() }?.let { it == employee.deviceId }
                ?: (c.status == "pending" || c.isBlocked || c.isLocal)))
    }.take(6)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text(
            tr("emp.recent_work"),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp),
            color = DS.inkA(0.35f),
        )
        // An empty filter result shows a placeholder rather than an empty card.
        if (mine.isEmpty()) {
            Text(tr("emp.nothing_yet_queue"), style = DS.sans(11.5f), color = DS.inkA(0.45f))
        } else {
            // Rows keep the order of state.commands, so these are the first six matches, not the
            // newest.
            for (c in mine) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The row aligns to Top, so the 6dp top padding keeps the 5dp status dot from
                    // sitting above the first text line.
                    Box(Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(statusTint(c.status)))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Long command text is capped at two lines and ellipsized so one entry
                        // cannot stretch the card.
                        Text(
                            c.text,
                            style = DS.sans(12.5f),
                            color = DS.ink2,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Blocked status takes precedence over the not-picked-up hint; a claimed,
                        // unblocked command shows no second line at all.
                        if (c.isBlocked) {
                            // A null dependsOn counts as zero, so a blocked command with no listed
                            // dependencies gets the single-task wording instead of a count of 0.
                            val n = (c.dependsOn ?: emptyList()).size
                            Text(
                                if (n > 0) tr("team.waiting_n_tasks", n) else tr("team.waiting_one_task"),
                                style = DS.sans(10f),
                                color = DS.cyan,
                            )
                        } else if (c.claimedBy.isNullOrEmpty()) {
                            Text(tr("emp.not_picked_up"), style = DS.sans(10f), color = DS.inkA(0.4f))
                        }
                    }
                }
            }
        }
    }
}
