package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Link
import com.welderio.android.foundation.state.Phase
import com.welderio.android.foundation.ui.theme.DS

/**
 * Join screen, shown while there is no workspace. There is no in-app scanner: a pairing QR is
 * opened by the system camera through the manifest's VIEW filter, so the scan text is a hint and
 * the way in here is a pasted link. A pairing link lists the gateway's workspaces to choose from.
 */
@Composable
fun JoinScreen(ui: AppUiState, onLink: (String) -> Unit, onPair: (String) -> Unit) {
    var showPaste by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    val submit: () -> Unit = { val t = text.trim(); if (t.isNotEmpty()) onLink(t) }
    // joining covers a request in flight. Phase.Joining (link up, no workspace yet) also covers
    // the wait for LAN discovery, but not a pair list waiting for a choice or a failed refresh.
    val working = ui.joining ||
        (ui.phase == Phase.Joining && ui.pairWorkspaces.isEmpty() && ui.link != Link.Offline)

    // JoinScreen lies outside AppScaffold, so it paints its own backdrop and keeps off the bars.
    Column(
        Modifier.fillMaxSize().background(DS.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        KernelhubLogo(88.dp)
        Text(tr("join.scan"), color = DS.ink, style = DS.sans(17f, FontWeight.Bold), textAlign = TextAlign.Center)
        Text(tr("join.scan_hint"), color = DS.inkA(0.55f), style = DS.sans(12.5f), textAlign = TextAlign.Center)

        if (!showPaste) {
            TextButton(onClick = { showPaste = true }, modifier = Modifier.testTag("join.cantScan"), content = cantScan)
        } else {
            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).testTag("join.link"),
                placeholder = pasteLink,
                singleLine = true,
                textStyle = DS.mono(13f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { if (!ui.joining) submit() }),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = DS.ink, unfocusedTextColor = DS.ink,
                    focusedContainerColor = Color.White.copy(alpha = 0.07f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.07f),
                    cursorColor = DS.mint,
                ),
            )
            // Same pill as AccessScreen's redeem: dimmed and inert while blank or a join runs.
            val can = text.isNotBlank() && !ui.joining
            Text(
                tr("join.go"), color = DS.deepInk, style = DS.sans(13f, FontWeight.Bold), textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp))
                    .background(DS.mint.copy(alpha = if (can) 1f else 0.45f))
                    .clickable(enabled = can) { submit() }
                    .padding(vertical = 12.dp).testTag("join.submit"),
            )
        }

        if (working) CircularProgressIndicator(Modifier.size(22.dp).testTag("join.progress"), color = DS.mint, strokeWidth = 2.dp)
        // A failed refresh leaves the link Offline with no message, so say so here.
        if (ui.link == Link.Offline) NoticeBanner(tr("join.offline"))
        // joinError also carries the LAN-discovery notice; error comes from any other action.
        listOfNotNull(ui.joinError, ui.error).distinct().forEach { NoticeBanner(it, Modifier.testTag("join.error")) }

        if (ui.pairWorkspaces.isNotEmpty()) {
            Text(tr("join.choose_workspace"), color = DS.inkA(0.45f), style = DS.mono(10f, FontWeight.Bold),
                modifier = Modifier.fillMaxWidth())
            ui.pairWorkspaces.forEach { ws ->
                Text(
                    ws.name.ifBlank { ws.workspaceUuid },
                    color = DS.ink2, style = DS.sans(14f, FontWeight.SemiBold),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .border(1.dp, DS.mint.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                        .clickable(enabled = !ui.joining) { onPair(ws.workspaceUuid) }
                        .padding(horizontal = 15.dp, vertical = 13.dp),
                )
            }
        }
    }
}
