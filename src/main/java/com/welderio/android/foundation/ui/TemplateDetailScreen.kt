/*
 * Shows one store template, the one in ui.templates whose id equals ui.focusedTemplateId, with a
 * form that hires an employee from it. Everything shown is read from AppUiState; the only actions
 * are back and hireEmployee on AppState. The form's name, scope and machine choice are remembered
 * per template id. The machine list is rebuilt on each recomposition from the runner's device and
 * the agents' devices. Small private helpers give the cards, captions and bullet lines one look.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.AgentTemplate
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.displayCapabilities
import com.welderio.android.foundation.data.displayDescription
import com.welderio.android.foundation.data.displayLabel
import com.welderio.android.foundation.data.displayName
import com.welderio.android.foundation.data.displayRole
import com.welderio.android.foundation.data.displayWorkflow
import com.welderio.android.foundation.data.recommendedRuntimeNames
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/**
 * One store template: what it is, its skills and default permissions, and the hire form
 * (name, data scope, machine). After hiring the screen stays; the state shows the toast.
 */
@Composable
fun TemplateDetailScreen(ui: AppUiState, state: AppState) {
    // This is null both while templates are not loaded and when no template has the focused id;
    // both cases show the unavailable note.
    val t = ui.templates?.firstOrNull { it.id == ui.focusedTemplateId }
    Column(Modifier.fillMaxWidth()) {
        // The title falls back twice: a blank display name shows the raw id, and no template at
        // all shows the generic hire title.
        TrailBar(t?.displayName()?.ifBlank { t.id } ?: tr("employee.hire"), subtitle = ui.workspace?.name, onBack = { state.back() })

        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only reachable from the store list, so a miss means the catalogue is gone.
            if (t == null) {
                Text(tr("store.unavailable"), color = DS.amber, style = DS.sans(12.5f), modifier = Modifier.padding(vertical = 18.dp))
            } else {
                // The name is the bar's title, so the card starts with the role.
                card {
                    // Custom templates may leave role or description blank.
                    t.displayRole().takeIf { it.isNotEmpty() }?.let { Text(it, color = DS.ink2, style = DS.sans(15f, FontWeight.Bold)) }
                    // Missing employees count as an empty list for the status tag.
                    Text(StoreStatus.of(t.id, ui.employees.orEmpty()).tag, color = DS.mint, style = DS.mono(10f, FontWeight.Bold))
                    t.displayDescription().takeIf { it.isNotEmpty() }?.let { Text(it, color = DS.inkA(0.75f), style = DS.sans(13f)) }
                }
                skills(t)
                // There is no card when the template has no default permissions; the chips are
                // drawn as allowed.
                t.defaultPermissions?.let { perms ->
                    card {
                        label(tr("emp.suggested_by_role"))
                        PermChips(perms, allowed = true)
                    }
                }
                hireForm(t, ui, state)
            }
        }

        CommandComposer(ui, state, Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }
}

@Composable
private fun card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = content,
    )
}

@Composable
private fun label(text: String) {
    // Wide letter spacing sets the captions apart from the body text.
    Text(text, color = DS.inkA(0.35f), style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.3.sp))
}

@Composable
private fun bullet(text: String) {
    // Top alignment keeps the dot beside the first line when the text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text("·", color = DS.mint, style = DS.sans(12.5f))
        Text(text, color = DS.ink2, style = DS.sans(12.5f))
    }
}

/** Skills, workflow, needs and runtimes, laid out as on the employee screen. */
@Composable
private fun skills(t: AgentTemplate) {
    card {
        label(tr("role.what_they_do"))
        // The caption shows even when the template lists no skills.
        t.skills.forEach { bullet(it.displayLabel()) }
        val workflow = t.displayWorkflow()
        // Steps read as a chain, e.g. ["draft", "review"] becomes "draft → review".
        if (workflow.isNotEmpty()) Text(workflow.joinToString(" → "), color = DS.inkA(0.45f), style = DS.sans(11f))
        val needs = t.displayCapabilities()
        if (needs.isNotEmpty()) {
            label(tr("emp.needs"))
            needs.forEach { bullet(it) }
        }
        val runtimes = t.recommendedRuntimeNames
        // Runtime names are joined with " / " and passed as the argument of the translated
        // sentence.
        if (runtimes.isNotEmpty()) Text(tr("emp.runs_best_on", runtimes.joinToString(" / ")), color = DS.inkA(0.4f), style = DS.sans(10.5f))
    }
}

/** Name, data scope (one hint per line or comma) and the machine, then hireEmployee. */
@Composable
private fun hireForm(t: AgentTemplate, ui: AppUiState, state: AppState) {
    // Keyed on the template, so another template starts with an empty form.
    var name by remember(t.id) { mutableStateOf("") }
    var scope by remember(t.id) { mutableStateOf("") }
    // This stays null until the user taps a machine; the machine actually used is derived below.
    var picked by remember(t.id) { mutableStateOf<String?>(null) }
    // The live runner's machine first, then any other machine the agents report.
    val machines = (listOfNotNull(ui.agentDevice) + ui.agents?.agents.orEmpty().mapNotNull { it.device })
        .filter { it.isNotEmpty() }.distinct()
    // A pick counts only while it is still listed; otherwise the first machine wins, or null when
    // none is known. E.g. machines [a, b] with b picked gives b; if b drops out of the list, the
    // result is a.
    val device = picked?.takeIf { it in machines } ?: machines.firstOrNull()
    card {
        // The test tags hire.name and hire.scope let UI tests find the fields.
        TextField(name, { name = it }, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).testTag("hire.name"),
            placeholder = hireNamePlaceholder, singleLine = true, textStyle = DS.sans(14f), colors = fieldColors())
        label(tr("emp.works_with"))
        // The field is not single-line, so hints can be typed one per line.
        TextField(scope, { scope = it }, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).testTag("hire.scope"),
            placeholder = hireScopePlaceholder, textStyle = DS.sans(12.5f), colors = fieldColors())
        label(tr("emp.which_machine"))
        // No machine is allowed: the gateway takes the hire unbound, and it can be bound later.
        if (machines.isEmpty()) Text(tr("emp.no_machine_here"), color = DS.amber, style = DS.sans(11.5f))
        // The highlight follows the derived device, not picked, so the first machine shows as
        // chosen before any tap.
        machines.forEach { d ->
            val on = d == device
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (on) DS.mint.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.04f))
                    .clickable { picked = d }.padding(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The friendly name is for display only; the raw device id is what the hire is
                // sent with.
                Text(MachineName.friendly(d), Modifier.weight(1f), color = DS.ink2, style = DS.sans(12.5f))
                if (on) Text("✓", color = DS.mint, style = DS.sans(12f, FontWeight.Bold))
            }
        }
        // The tap clears the name and hireEmployee raises loading, so a second tap can't hire twice.
        val can = name.isNotBlank() && !ui.loading
        // The button is disabled and dimmed to 45% mint until a non-blank name is typed and no
        // load is running.
        Text(
            tr("employee.hire"),
            Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
                .background(DS.mint.copy(alpha = if (can) 1f else 0.45f))
                .clickable(enabled = can) {
                    // Splits on newline, ASCII comma and full-width comma, trims each part and
                    // drops empty ones: "a, b", a blank line, then " c，d" gives [a, b, c, d].
                    val hints = scope.split('\n', ',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                    // The name is trimmed; device is null when no machine is listed.
                    state.hireEmployee(name.trim(), t.id, device, hints)
                    // picked is kept, so the next hire from this template reuses the same machine.
                    name = ""; scope = ""
                }
                .padding(vertical = 12.dp),
            color = DS.avatarInk, style = DS.sans(13f, FontWeight.Bold), textAlign = TextAlign.Center,
        )
    }
}

/**
 * Focused and unfocused fields share one container colour, so the fill does not change on focus.
 */
@Composable
private fun fieldColors() = TextFieldDefaults.colors(
    focusedTextColor = DS.ink, unfocusedTextColor = DS.ink,
    focusedContainerColor = Color.White.copy(alpha = 0.07f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.07f),
    cursorColor = DS.mint,
)
