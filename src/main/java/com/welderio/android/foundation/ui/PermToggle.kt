/*
 * Renders the device-permission settings. The catalog's keys become one PermRow each, and
 * PermBoundary draws a card with one PermToggle per row. Each toggle works out its state with
 * permStateOf from the UI state's perms and agentDevice, and sends changes through
 * AppState.setPermission; switching on opens a confirm dialog first, while switching off does not.
 * PermChips shows a key-to-boolean map as chips, and PermGrantSheet uses the NeedsComputer hint as
 * its text.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.EmployeeL10n
import com.welderio.android.foundation.data.PermL10n
import com.welderio.android.foundation.data.Permissions
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

/** The device-permission keys the app knows, in display order. */
object PermCatalog {
    /**
     * A getter, so each read goes back to PermL10n.keys.
     */
    val keys: List<String> get() = PermL10n.keys
}

/** One toggle row per catalog key. */
data class PermRow(val key: String) {
    companion object {
        /**
         * Built once, when the companion is first used, from the keys as they are at that moment.
         */
        val all: List<PermRow> = PermCatalog.keys.map(::PermRow)
    }
}

/**
 * What a permission row shows. Effective wins; a key the computer's source withholds needs the
 * computer whatever the phone says; a pending key waits for this phone.
 */
internal fun permStateOf(key: String, perms: Permissions?, agentDevice: String?): PermState = when {
    // Without a device or a permissions snapshot nothing else is checked, and PermToggle disables
    // the switch for this state.
    agentDevice == null || perms == null -> PermState.NotConnected
    perms.can(key) -> PermState.Granted
    // The explicit comparison with false lets a null from sourceAllowed fall through to the
    // pending check. A key that is both withheld and pending shows NeedsComputer, because this
    // check comes first.
    perms.sourceAllowed(key) == false -> PermState.NeedsComputer
    perms.isPending(key) -> PermState.AwaitingPhone
    else -> PermState.NeedsComputer
}

/** Chips for a permission map; [allowed] lists only the granted keys, otherwise denied ones show dimmed. */
@Composable
fun PermChips(perms: Map<String, Boolean>, allowed: Boolean = false) {
    // With allowed, only the true entries stay. For example, {camera=true, mic=false} gives one
    // chip; without allowed it gives both, with mic dimmed.
    val shown = if (allowed) perms.filterValues { it } else perms
    if (shown.isEmpty()) {
        // The dash stands in for an empty map, and also for allowed when no key is granted.
        Text("\u2014", color = DS.inkA(0.4f), style = DS.mono(10.5f))
        return
    }
    // Scrolls sideways, so a long set of chips stays on one line.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        shown.forEach { (k, on) ->
            val color = if (on) DS.mint else DS.inkA(0.4f)
            // The label comes from PermL10n, and the chip's tint follows the map's value for that
            // key.
            Text(
                PermL10n.name(k),
                modifier = Modifier
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = color,
                style = DS.mono(10f, FontWeight.Bold),
            )
        }
    }
}

/** The permission boundary card: its title and one toggle per PermRow.all entry, in that list's order. */
@Composable
fun PermBoundary(ui: AppUiState, state: AppState) {
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.035f), RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(20.dp)),
    ) {
        // The card's heading sits above the rows, inside the same rounded, bordered column.
        Text(
            tr("boundary.title"),
            Modifier.padding(horizontal = 15.dp).padding(top = 12.dp, bottom = 8.dp),
            color = DS.inkA(0.35f),
            style = DS.mono(10f, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
        )
        // Rows appear in PermRow.all order, and each row is a separate toggle with its own dialog
        // state.
        PermRow.all.forEach { row -> PermToggle(row, ui, state) }
    }
}

/** A device-permission row: name, state and hint, and a switch; turning it on asks first. */
@Composable
fun PermToggle(row: PermRow, ui: AppUiState, state: AppState) {
    // Recomputed on every recomposition from ui, so the switch reflects the reported permissions.
    // After the grant is confirmed, it turns on only once perms.can(key) becomes true.
    val ps = permStateOf(row.key, ui.perms, ui.agentDevice)
    // Whether the grant dialog is showing. Only switching on sets it; any choice in the dialog
    // clears it.
    var asking by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().testTag("perm.${row.key}").padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column the width left over, which keeps the switch at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(PermL10n.name(row.key), color = DS.ink2, style = DS.sans(13f, FontWeight.SemiBold))
            Text(
                ps.label,
                color = when (ps) {
                    // Granted is mint and AwaitingPhone is amber; NotConnected and NeedsComputer
                    // share the dim ink.
                    PermState.Granted -> DS.mint
                    PermState.AwaitingPhone -> DS.amber
                    else -> DS.inkA(0.45f)
                },
                style = DS.mono(9.5f, FontWeight.Bold),
            )
            // A state with an empty hint adds no line.
            if (ps.hint.isNotEmpty()) Text(ps.hint, color = DS.inkA(0.45f), style = DS.sans(10.5f))
        }
        // The switch is on only for Granted. It is disabled while the app is busy and when there
        // is no connection.
        Switch(
            checked = ps == PermState.Granted,
            // Granting is confirmed in a dialog; revoking needs no confirmation.
            onCheckedChange = { on -> if (on) asking = true else state.setPermission(row.key, false) },
            modifier = Modifier.testTag("perm.${row.key}.switch"),
            enabled = !ui.busy && ps != PermState.NotConnected,
            colors = SwitchDefaults.colors(checkedTrackColor = DS.mint, checkedThumbColor = DS.deepInk),
        )
    }
    // Drawn after the row. Only the confirm button calls setPermission(key, true); dismissing or
    // choosing not now just closes the dialog.
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            title = grantTitle,
            text = grantBody,
            confirmButton = {
                TextButton(onClick = { asking = false; state.setPermission(row.key, true) }, content = allowGrant)
            },
            dismissButton = { TextButton(onClick = { asking = false }, content = notNowGrant) },
            containerColor = DS.terminal,
        )
    }
}

/** How to grant the missing permissions on the computer; the steps happen there, not here. */
@Composable
fun PermGrantSheet(onDismiss: () -> Unit) {
    // Both the ✕ button and an outside dismiss call onDismiss; this dialog changes no permissions.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(EmployeeL10n.t("emp.gap_how_to"), color = DS.ink, style = DS.sans(16f, FontWeight.Bold)) },
        text = { Text(PermState.NeedsComputer.hint, color = DS.inkA(0.7f), style = DS.sans(13f)) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("\u2715", color = DS.inkA(0.7f), style = DS.sans(13.5f)) }
        },
        containerColor = DS.terminal,
    )
}
