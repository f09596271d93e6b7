package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.Command
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Draws one result row: status dot, title, end tag, summary or error,
// and the changes and replay links.
@Composable
private fun resultRow(
    c: Command,
    state: AppUiState,
    state1: AppState,
    hc: String?,
    toggle: (String?) -> Unit,
) {
    // hc holds at most one command id, so only one row in the list can show its changes at a time.
    val changesOpen = hc == c.id

    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        // Title line: status dot, message title, end tag.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With Alignment.Top, the 6dp offset keeps the dot beside the first title line even
            // when the title wraps to two lines.
            Box(
                Modifier.padding(top = 6.dp).size(5.dp)
                    .clip(CircleShape).background(statusTint(c.status)),
            )
            Text(
                c.text, style = DS.sans(12.5f, FontWeight.SemiBold),
                color = DS.ink2, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                endTag(c),
                style = DS.mono(9.5f, FontWeight.Bold),
                color = if (c.endedWell) DS.mint else DS.amber,
            )
        }

        // Summary, or a note that the run had none.
        val summary = c.summary?.trim()
        // Trimming first means a whitespace-only summary shows the no-summary note instead.
        if (!summary.isNullOrEmpty()) {
            // The 13dp start inset equals the 5dp dot plus the 8dp gap, so these lines align with
            // the title text.
            Text(
                summary, style = DS.sans(11.5f), color = DS.inkA(0.62f),
                modifier = Modifier.padding(start = 13.dp),
            )
        } else {
            Text(
                tr("emp.no_summary_this_run"), style = DS.sans(11.0f),
                color = DS.inkA(0.4f),
                modifier = Modifier.padding(start = 13.dp),
            )
        }

        val err = c.error
        if (!err.isNullOrEmpty()) {
            Text(
                err, style = DS.mono(10.5f), color = DS.red,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 13.dp),
            )
        }

        // "See changes" footer.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(start = 13.dp),
        ) {
            val filesTouched = c.filesTouched
            // filesTouched is tri-state: null means the run never reported, which gets its own
            // dimmer message.
            when (filesTouched) {
                true -> Text(tr("emp.changed_files"), style = DS.sans(10.5f), color = DS.cyan)
                false -> Text(tr("emp.no_files_changed"), style = DS.sans(10.5f), color = DS.inkA(0.4f))
                null -> Text(tr("emp.didnt_report_changes"), style = DS.sans(10.5f), color = DS.inkA(0.32f))
            }
            Text(
                if (changesOpen) tr("emp.hide_changes") else tr("emp.see_changes"),
                style = DS.sans(10.5f, FontWeight.SemiBold), color = DS.cyan,
                modifier = Modifier.clickable { toggle(if (changesOpen) null else c.id) },
            )
            // The weighted spacer pushes the replay link to the row's end.
            Spacer(Modifier.weight(1f))
            // clickable comes before padding, so the 4dp padding is part of the tap area.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier
                    .clickable { state1.openReplay(c.id) }
                    .padding(4.dp),
            ) {
                Text(tr("common.replay"), style = DS.sans(10.5f, FontWeight.SemiBold), color = DS.cyan)
                Text("›", style = DS.sans(12.0f), color = DS.cyan)
            }
        }

        if (changesOpen) {
            // Expanding the changes also shows the produced artifacts above the raw diff.
            val empName = state.employees?.firstOrNull { it.id == c.employeeId }?.name
            ArtifactStrip(
                state, state1, c.id,
                c.text, empName,
                Modifier.padding(start = 13.dp),
            )
            diffBlock(c.id, state, state1)
        }
    }
}
