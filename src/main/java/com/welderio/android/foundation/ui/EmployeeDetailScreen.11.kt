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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.ChangesOutcome
import com.welderio.android.foundation.ui.theme.DS

// Diff block for one employee's changes: shows the loading, failure, empty and per-file states.
@Composable
private fun diffBlock(employeeId: String, state: AppUiState, appState: AppState) {
    val out = state.changesOutcomes[employeeId]
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(9.dp)
            .padding(start = 13.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (out) {
            null -> {
                Text(tr("emp.loading_changes"), color = DS.inkA(0.40f), style = DS.sans(11f))
                // Keyed on employeeId, so the load starts once per id and is not relaunched on
                // each recomposition while the outcome is still null.
                LaunchedEffect(employeeId) { appState.ensureChanges(employeeId) }
            }
            is ChangesOutcome.Failed -> {
                Text(tr("emp.changes_unreadable"), color = DS.amber, style = DS.sans(11f))
            }
            is ChangesOutcome.Ok -> {
                val ch = out.change
                if (ch == null) {
                    Text(tr("emp.no_changes_run"), color = DS.inkA(0.50f), style = DS.sans(11f))
                } else if (!ch.unavailable.isNullOrEmpty()) {
                    Text(ch.unavailable, color = DS.inkA(0.55f), style = DS.sans(11f))
                } else if (ch.files.isNullOrEmpty()) {
                    Text(tr("emp.no_changed_files_run"), color = DS.inkA(0.50f), style = DS.sans(11f))
                } else {
                    // Missing totals show as 0: added=null, deleted=3 renders "+0  −3".
                    Text("+${ch.added ?: 0}  −${ch.deleted ?: 0}", color = DS.mint, style = DS.mono(10.5f, FontWeight.Bold))
                    // At most 12 files are listed; the rest are dropped without a count.
                    ch.files.take(12).forEach { f ->
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // The weight lets the path take the leftover width and ellipsize,
                                // so the counts beside it stay visible.
                                Text(f.path, color = DS.ink2, style = DS.mono(10.5f), maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                Text("+${f.added ?: 0} −${f.deleted ?: 0}", color = DS.inkA(0.45f), style = DS.mono(9.5f))
                            }
                            val hunk = f.hunk
                            if (!hunk.isNullOrEmpty()) {
                                Text(hunk.split("\n").take(6).joinToString("\n"),
                                    color = DS.inkA(0.55f), style = DS.mono(9.5f))
                            }
                        }
                    }
                    // A null truncated flag counts as not truncated.
                    if (ch.truncated == true) {
                        Text(tr("emp.partial_diff"), color = DS.inkA(0.40f), style = DS.sans(10f))
                    }
                }
            }
        }
    }
}
