/*
 * Renders the workspace settings page from an AppUiState snapshot and sends every action to
 * AppState: back, going to Access, opening pricing and leaving. A fixed top bar and a bottom
 * command composer frame a weighted middle column, and only that column scrolls. The leave button
 * only sets a remembered local flag. While the flag is set, an AlertDialog asks for confirmation;
 * each of its exits clears the flag, and confirm then calls state.leave().
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Screen
import com.welderio.android.foundation.ui.theme.DS

/**
 * Settings: the device permission toggles, the language, the ways to access and pricing, and
 * leaving the workspace behind a confirm dialog.
 */
@Composable
fun SettingsScreen(ui: AppUiState, state: AppState) {
    // Plain remember, not rememberSaveable, so an open dialog does not survive the activity being
    // recreated.
    var leaving by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth()) {
        TrailBar(tr("settings.title"), subtitle = ui.workspace?.name, onBack = { state.back() })

        // weight(1f) gives this column the height left over by the bar and the composer, so it
        // scrolls while they stay put; padding after verticalScroll pads the scrolled content, not
        // the viewport.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // openSettings loads ui.perms; each toggle reads it and shows NotConnected until then.
            PermBoundary(ui, state)

            // Holds its own sheet state and opens the sheet inline below itself.
            Column { LanguageRow() }

            val access = ui.access
            // A null access hides the value line, but the row still navigates.
            linkRow(AccessL10n.t("access"), access?.let { AccessL10n.stateTitle(it.state) }) { state.navigate(Screen.Access) }
            // Null access, a null plan and an empty plan all end as null, so plan "" shows the
            // label alone instead of passing an empty string to planLabel.
            linkRow(AccessL10n.t("plan"), access?.plan?.takeIf { it.isNotEmpty() }?.let { AccessL10n.planLabel(it) }) { state.openPricing() }

            // A styled Text acts as the button; clickable comes before padding, so the whole
            // padded band takes the tap, and clip keeps the ripple inside the rounded shape.
            Text(
                tr("settings.leave"),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(DS.destructive.copy(alpha = 0.12f))
                    .clickable { leaving = true }
                    .padding(vertical = 13.dp),
                color = DS.red, style = DS.sans(13f, FontWeight.Bold), textAlign = TextAlign.Center,
            )
        }

        CommandComposer(ui, state, Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp))
    }

    // leave() drops the session and resets the state, so MainActivity shows Join.
    if (leaving) {
        // Confirm clears the flag before leave(), so the dialog is already gone when the state
        // resets.
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = leaveTitle,
            text = leaveBody,
            confirmButton = { TextButton(onClick = { leaving = false; state.leave() }, content = leaveYes) },
            dismissButton = { TextButton(onClick = { leaving = false }, content = cancelLeave) },
            containerColor = DS.terminal,
        )
    }
}

/** A tappable row in the LanguageRow style: label, an optional current value, a chevron. */
@Composable
private fun linkRow(label: String, value: String?, onClick: () -> Unit) {
    // Uses the same modifier order as the leave button: clip bounds the ripple, and the tap area
    // includes the padding.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // weight(1f) lets the text column take all the width the chevron leaves, so long values
        // wrap instead of pushing the chevron out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = DS.ink2, style = DS.sans(13f, FontWeight.Bold))
            if (value != null) Text(value, color = DS.inkA(0.5f), style = DS.mono(10.5f, FontWeight.Bold))
        }
        Text("›", color = DS.inkA(0.4f), style = DS.sans(15f, FontWeight.SemiBold))
    }
}
