/*
 * Renders the configuration view for one agent, found by matching the focused agent id in the UI
 * state against the loaded agent list. The public screen stacks a fixed breadcrumb row, a
 * scrolling middle column and a bottom composer. The middle shows a notice when no agent matches.
 * Otherwise it shows the header, the system context card and the permission toggles, in that
 * order. The two private helpers only read the matched entry, while the back action, composer and
 * toggles also take the shared AppState.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.data.AgentEntry
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * Agent config screen: breadcrumb, the focused agent's header and system context, and the
 * permission boundary toggles, with the command composer pinned at the bottom.
 */
@Composable
fun AgentDetailScreen(ui: AppUiState, state: AppState) {
    // Resolves to null both when the agent list has not loaded and when no agent carries the
    // focused id; with duplicate ids, the first match in list order wins.
    val entry = ui.agents?.agents?.firstOrNull { it.agentId == ui.focusedAgentId }
    Column(Modifier.fillMaxWidth()) {
        // Breadcrumb strip.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The arrow gets a fixed 44 by 44 dp clickable box, so the back action has a usable
            // target despite being a single glyph.
            Text("←", Modifier.width(44.dp).height(44.dp).clickable(onClick = state::back), color = DS.inkA(0.60f), style = DS.sans(18f, FontWeight.SemiBold))
            Text(tr("team.title"), color = DS.inkA(0.50f), style = DS.sans(12f, FontWeight.SemiBold))
            Text("/", color = DS.inkA(0.28f), style = DS.sans(12f))
            Text("CONFIG", color = DS.cyan, style = DS.mono(12f, FontWeight.Bold))
            // Takes the leftover width so the breadcrumb items stay packed at the start of the
            // row.
            Spacer(Modifier.weight(1f))
        }

        // weight(1f) gives this column all height left after the breadcrumb and composer, so only
        // the middle scrolls; padding placed after verticalScroll lies inside the scrolled
        // content.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (entry == null) {
                Column(
                    Modifier.fillMaxWidth().background(DS.amber.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                        .border(1.dp, DS.amber.copy(alpha = 0.22f), RoundedCornerShape(14.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Text(tr("agent.none_selected"), color = DS.amber, style = DS.sans(14f, FontWeight.Bold))
                    // Separates the two null cases from the lookup above: a null agent list gives
                    // the unavailable message, while a loaded list with no match asks the user to
                    // pick from the team.
                    Text(
                        if (ui.agents == null) tr("agent.service_unavailable")
                        else tr("agent.pick_from_team"),
                        color = DS.inkA(0.60f),
                        style = DS.sans(11.5f),
                    )
                }
            } else {
                agentHeader(entry)
                agentContext(entry)

                // Permission boundary toggles.
                PermBoundary(ui, state)
            }
        }

        // Composer stays pinned at the bottom.
        CommandComposer(ui, state, modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

/**
 * Draws the identity card: a circular two-character badge, then the name with an optional model
 * and the display text beneath it, on a cyan gradient panel.
 */
@Composable
private fun agentHeader(entry: AgentEntry) {
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.linearGradient(listOf(DS.cyan.copy(alpha = 0.12f), Color.White.copy(alpha = 0.03f))), RoundedCornerShape(20.dp))
            .border(1.dp, DS.cyan.copy(alpha = 0.26f), RoundedCornerShape(20.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // take(2) copes with short names: a one-character name shows that character and an empty
        // name leaves the circle blank.
        Text(
            entry.name.take(2),
            Modifier.size(50.dp).clip(CircleShape).background(DS.cyan.copy(alpha = 0.15f))
                .border(2.dp, DS.cyan, CircleShape),
            color = DS.mint,
            style = DS.mono(14f, FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(entry.name, color = DS.ink2, style = DS.sans(17f, FontWeight.ExtraBold))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The model label is skipped when null or empty, leaving the display text alone in
                // the row; when shown, it is cut to one line with an ellipsis.
                entry.model?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = DS.inkA(0.45f), style = DS.mono(11f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                Text(entry.display, color = DS.inkA(0.45f), style = DS.mono(11f))
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/** Read-only system context of the agent, or a notice when none is present. */
@Composable
private fun agentContext(entry: AgentEntry) {
    val ctx = entry.systemContext
    // A context that exists but is not marked present, or whose prompt is null or empty, falls
    // through to the notice; isNullOrEmpty also lets the prompt be used as non-null below.
    if (ctx != null && ctx.present && !ctx.systemPrompt.isNullOrEmpty()) {
        Column(
            Modifier.fillMaxWidth()
                .background(DS.mint.copy(alpha = 0.08f), RoundedCornerShape(20.dp))
                .border(1.dp, DS.mint.copy(alpha = 0.25f), RoundedCornerShape(20.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The length comes from the entry itself rather than from the prompt text, and a
            // missing length is shown as 0.
            Text(
                tr("agent.system_context_len", ctx.length ?: 0),
                color = DS.mint,
                style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
            )
            Text(ctx.systemPrompt, color = DS.inkA(0.80f), style = DS.sans(13f))
        }
    } else {
        Text(
            tr("agent.no_system_context"),
            Modifier.fillMaxWidth().background(DS.amber.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(14.dp),
            color = DS.amber,
            style = DS.sans(12f),
        )
    }
}
