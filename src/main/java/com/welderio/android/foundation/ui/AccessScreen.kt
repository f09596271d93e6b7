/*
 * Renders the full access screen and a compact gate banner from the access snapshot in AppUiState,
 * and calls back into AppState to refresh, activate, go back or navigate. The state colours the
 * accents and chooses the localized texts and which rows appear. The typed invitation code lives
 * only in local composable state and goes to activate when the button is tapped. A refresh runs
 * once when the screen enters composition, and its result arrives later through ui. The two date
 * helpers turn ISO-8601 instants into locale-formatted text and return null so that callers can
 * drop the row.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.AccessSnapshot
import com.welderio.android.foundation.data.AccessState
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Screen
import com.welderio.android.foundation.ui.theme.DS
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Maps the state to one accent colour for the dots, borders, badge and banner: Active gives mint,
 * Suspended and Revoked give red, and every other state falls through to amber.
 */
private fun AccessState.tint(): Color = when (this) {
    AccessState.Active -> DS.mint
    AccessState.Suspended, AccessState.Revoked -> DS.red
    else -> DS.amber
}

/**
 * Returns null for an empty or unparseable string, so that callers using ?.let hide the row rather
 * than show raw text. Instant.parse needs a full instant with a UTC designator or offset, so a
 * date without a time gives null. The output uses the device's default locale and time zone, in
 * medium date style only.
 */
private fun day(iso: String): String? {
    if (iso.isEmpty()) return null
    return try {
        val t = Instant.parse(iso).toEpochMilli()
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(t))
    } catch (_: Exception) { null }
}

/**
 * Works like day, with the same null cases, but formats a medium date followed by a short time.
 */
private fun stamp(iso: String): String? {
    if (iso.isEmpty()) return null
    return try {
        val t = Instant.parse(iso).toEpochMilli()
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(t))
    } catch (_: Exception) { null }
}

/**
 * Full Access screen.
 *
 * Shows the entitlement state (state / plan / dates / devices) plus the
 * invitation-code input. The code is held only in this composable's transient
 * state and is cleared after it is handed to [AppState.activate].
 *
 * For states where a code is unlikely to help, a note is shown above the field.
 */
@Composable
fun AccessScreen(ui: AppUiState, state: AppState) {
    // A null snapshot falls back to a default AccessSnapshot, so the screen still renders before
    // any access data has loaded.
    val access = ui.access ?: AccessSnapshot()
    val s = access.state

    // Transient invitation-code input. Never persisted.
    var code by remember { mutableStateOf("") }

    // The Unit key never changes, so refreshAccess runs once each time the screen enters
    // composition and not on every recomposition.
    LaunchedEffect(Unit) { state.refreshAccess() }

    Column(Modifier.fillMaxWidth()) {
        TrailBar(title = AccessL10n.t("access"), subtitle = ui.workspace?.name, onBack = { state.back() })

        // weight(1f) gives this column the height left under TrailBar, so only the content below
        // the bar scrolls and the bar stays fixed.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── State card ──
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, s.tint().copy(alpha = 0.28f), RoundedCornerShape(16.dp))
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Spacer(Modifier.size(7.dp).clip(CircleShape).background(s.tint()))
                    Text(AccessL10n.stateTitle(s), color = DS.ink, style = DS.sans(16f, FontWeight.Bold),
                        modifier = Modifier.testTag("access.state"))
                    Spacer(Modifier.weight(1f))
                    // The raw status string appears next to the localized title only when it is
                    // non-empty.
                    if (access.status.isNotEmpty()) {
                        Text(access.status, color = s.tint().copy(alpha = 0.8f), style = DS.mono(10f, FontWeight.Bold),
                            modifier = Modifier.testTag("access.rawStatus"))
                    }
                }
                Text(AccessL10n.stateMessage(s), color = DS.inkA(0.62f), style = DS.sans(12.5f),
                    modifier = Modifier.testTag("access.explanation"))

                // Active shows the plan badge, the days remaining and the expiry here. Every other
                // state shows the read-only note, and its expiry moves into the facts card, so the
                // expiry appears at most once.
                if (s == AccessState.Active) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (access.plan.isNotEmpty()) {
                            Text(AccessL10n.planLabel(access.plan),
                                color = DS.deepInk, style = DS.mono(10f, FontWeight.Bold),
                                modifier = Modifier.clip(RoundedCornerShape(50)).background(DS.mint)
                                    .padding(horizontal = 8.dp, vertical = 4.dp).testTag("access.planBadge"))
                        }
                        Text(AccessL10n.daysRemaining(access.daysLeft), color = DS.mint, style = DS.mono(11f, FontWeight.Bold),
                            modifier = Modifier.testTag("access.daysLeft"))
                    }
                    // The whole row is omitted when expiresAt is empty or cannot be parsed.
                    day(access.expiresAt)?.let { active ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Text(AccessL10n.t("active_until"), color = DS.inkA(0.5f), style = DS.sans(11.5f))
                            Text(active, color = DS.ink2, style = DS.mono(11.5f, FontWeight.SemiBold),
                                modifier = Modifier.testTag("access.activeUntil"))
                        }
                    }
                } else {
                    Text(AccessL10n.t("read_only_note"), color = DS.inkA(0.45f), style = DS.sans(11.5f),
                        modifier = Modifier.testTag("access.readOnlyNote"))
                }
            }

            // ── Invitation code input ──
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, DS.hair, RoundedCornerShape(16.dp))
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                Text(AccessL10n.t("invitation_code"), color = DS.inkA(0.45f), style = DS.mono(10f, FontWeight.Bold))
                // When codeLikelyHelps is false, only this note is added; the field and the button
                // stay usable.
                if (!s.codeLikelyHelps) {
                    Text(AccessL10n.t("admin_state_note"), color = DS.amber.copy(alpha = 0.9f), style = DS.sans(11.5f))
                }
                // onValueChange uppercases every edit, so pasted lower-case text is also stored in
                // upper case. KeyboardCapitalization.Characters only hints to the soft keyboard.
                TextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).testTag("access.codeField"),
                    placeholder = { Text("WELDERIO-XXXX", style = DS.mono(13.5f)) },
                    singleLine = true,
                    textStyle = DS.mono(15f, FontWeight.SemiBold),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = DS.ink, unfocusedTextColor = DS.ink,
                        focusedContainerColor = Color.White.copy(alpha = 0.07f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.07f),
                        cursorColor = DS.mint,
                    ),
                )

                // Whitespace-only input or a busy app disables the action. For example, a code of
                // "  " is blank, so the button is dimmed to 45% alpha and has no click handler.
                val can = code.isNotBlank() && !ui.busy
                // This Text acts as the button, and clickable is attached only when can is true.
                // The code is passed exactly as held, already uppercased but not trimmed, and the
                // field is emptied right away without waiting for activate's outcome.
                Text(AccessL10n.actionTitle(s), color = DS.deepInk, style = DS.sans(13f, FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
                        .background(DS.mint.copy(alpha = if (can) 1f else 0.45f))
                        .then(if (can) Modifier.clickable { state.activate(code); code = "" } else Modifier)
                        .padding(vertical = 12.dp)
                        .testTag("access.redeem"))

                Text(AccessL10n.t("code_hint"), color = DS.inkA(0.4f), style = DS.sans(11f))
            }

            // ── Redemption proof / facts ──
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.35f))
                    .border(1.dp, DS.hair, RoundedCornerShape(16.dp))
                    .padding(horizontal = 15.dp, vertical = 4.dp),
            ) {
                // Plan and source rows appear only when their strings are non-empty.
                if (access.plan.isNotEmpty()) fact(AccessL10n.t("plan"), access.plan, "access.plan")
                if (access.source.isNotEmpty()) fact(AccessL10n.t("source_label"), access.source, "access.source")
                // Expiry shows here only for non-Active states, because Active already shows it in
                // the state card.
                if (s != AccessState.Active) day(access.expiresAt)?.let { fact(AccessL10n.t("active_until"), it, "access.expires") }
                // The quota reads used over limit; for example, devicesUsed 2 and deviceLimit 3
                // give "2/3".
                if (access.showsDeviceQuota) fact(AccessL10n.t("device"), "${access.devicesUsed}/${access.deviceLimit}", "access.devices")
                // This row is added unconditionally, even when deviceId is empty.
                fact(AccessL10n.t("device"), ui.deviceId, "access.device")
                // Server time is shown with both date and time, and only when it parses.
                stamp(access.serverTime)?.let { fact(AccessL10n.t("server_time"), it, "access.serverTime") }
            }
        }
    }
}

/**
 * Lays out one label/value row. The weighted spacer pushes the value to the right edge, and the
 * test tag sits on the value so tests read the value text.
 */
@Composable
private fun fact(label: String, value: String, tag: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, color = DS.inkA(0.5f), style = DS.sans(12f))
        Spacer(Modifier.weight(1f))
        Text(value, color = DS.ink2, style = DS.mono(11.5f, FontWeight.SemiBold), modifier = Modifier.testTag(tag))
    }
}

/**
 * Compact gate banner shown whenever the subscription is NOT executable: the state
 * title, a one-line explanation, and a CTA that opens the Access screen. Tapping the
 * card also navigates. Renders nothing when access is unknown or executable.
 */
@Composable
fun AccessGateBanner(ui: AppUiState, state: AppState, modifier: Modifier = Modifier) {
    // Renders nothing when no snapshot has loaded yet or when the snapshot allows execution.
    val access = ui.access ?: return
    if (access.canExecute) return
    val s = access.state
    // The whole row is clickable and opens the Access screen. The action pill at the end has no
    // handler of its own, so tapping it also navigates.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(s.tint().copy(alpha = 0.10f))
            .border(1.dp, s.tint().copy(alpha = 0.30f), RoundedCornerShape(14.dp))
            .clickable { state.navigate(Screen.Access) }
            .padding(horizontal = 13.dp, vertical = 11.dp)
            .testTag("access.banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Spacer(Modifier.size(6.dp).clip(CircleShape).background(s.tint()))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(AccessL10n.stateTitle(s), color = DS.ink2, style = DS.sans(12f, FontWeight.Bold))
            // Every non-executable state gets the same two localized strings, joined by a middle
            // dot; only the title and the colours vary by state.
            Text(AccessL10n.t("new_tasks_paused") + " · " + AccessL10n.t("read_only_note"),
                color = DS.inkA(0.55f), style = DS.sans(11f))
        }
        // The pill's label comes from actionTitle and its background from the state tint, so it
        // matches the dot and the border.
        Text(AccessL10n.actionTitle(s), color = DS.deepInk, style = DS.sans(11f, FontWeight.Bold),
            modifier = Modifier.clip(RoundedCornerShape(50)).background(s.tint())
                .padding(horizontal = 11.dp, vertical = 7.dp))
    }
}
