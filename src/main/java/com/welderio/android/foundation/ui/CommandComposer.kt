/*
 * Renders the command input area as a column: an optional panel of unsent failures, one label
 * line, a capsule row holding the text field and send button, and a character count when expanded.
 * Every displayed value is read from the AppUiState snapshot passed in, and every user action is
 * handed to an AppState method (setDraft, postCommand, clearAssignment, navigate, recoverUnsent,
 * clearUnsent). The only state the composable keeps itself is the expanded flag. The keyboard Send
 * action and the send button both go through the same send helper, which trims the draft and
 * attaches the current assignee id.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.AccessL10n
import com.welderio.android.foundation.data.AccessState
import com.welderio.android.foundation.data.RuntimeName
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.Screen
import com.welderio.android.foundation.ui.theme.DS

/**
 * Command composer.
 * - Capsule input: rounded-full pill with a translucent fill and a localized placeholder.
 * - Send button always visible; disabled when the draft is blank, busy or access is blocked.
 * - Label above the input: the assigned employee, an access-blocked notice, or a plain-language hint.
 * - Unsent failures surfaced.
 */
@Composable
fun CommandComposer(ui: AppUiState, state: AppState, modifier: Modifier = Modifier) {
    // Kept with rememberSaveable so it survives configuration changes. It switches the row's
    // vertical padding (12dp vs 4dp), single-line versus three-line minimum editing, the
    // placeholder text and whether the character count can show.
    var expanded by rememberSaveable { mutableStateOf(false) }

    val assignedId = ui.assignTo
    // This is null when there is no assignee, when the employee list is null, or when no employee
    // has that id. In the last case the label falls through to the access or hint branch even
    // though assignTo is set.
    val assignedEmp = assignedId?.let { id -> ui.employees?.firstOrNull { it.id == id } }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Unsent failure panel
        if (ui.unsent.isNotEmpty()) {
            // The panel is composed only while the unsent list is non-empty, so it disappears once
            // clearUnsent empties it.
            UnsentPanel(ui = ui, appState = state)
        }

        // Assignee label row
        if (assignedEmp != null) {
            // Exactly one label line is shown. A resolved assignee wins over an access block, and
            // an access block wins over the plain-language hint.
            Row(
                modifier = Modifier.padding(bottom = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tr("composer.goes_to"),
                    color = DS.inkA(0.50f),
                    style = DS.sans(11f),
                )
                Box(
                    modifier = Modifier
                        .padding(start = 7.dp)
                        .background(DS.mint.copy(alpha = 0.12f), RoundedCornerShape(50))
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A blank employee name falls back to the localized teammate label, so the
                    // pill never renders empty.
                    Text(
                        text = assignedEmp.name.ifBlank { tr("composer.teammate") },
                        color = DS.mint,
                        style = DS.sans(11f, FontWeight.Bold),
                    )
                }
                val assignedRuntime = assignedEmp.deviceRuntime
                // The runtime tag appears only when the employee reports a device runtime;
                // otherwise the row goes straight to the dismiss link.
                if (assignedRuntime != null) {
                    Text(
                        // Plain-language runtime name rather than the raw identifier.
                        text = RuntimeName.friendly(assignedRuntime),
                        modifier = Modifier.padding(start = 6.dp),
                        color = DS.inkA(0.40f),
                        style = DS.mono(9.5f),
                    )
                }
                // Tapping calls clearAssignment. Once the next snapshot has no resolvable
                // assignee, this row is replaced by the access notice or the hint.
                Text(
                    text = tr("composer.not_this_one"),
                    modifier = Modifier
                        .padding(start = 9.dp)
                        .clickable { state.clearAssignment() },
                    color = DS.inkA(0.45f),
                    style = DS.sans(11f, FontWeight.SemiBold),
                )
            }
        } else if (ui.accessBlocked) {
            // Access details may be absent even while blocked; falling back to Unknown keeps a
            // title available for the notice.
            val accessState = ui.access?.state ?: AccessState.Unknown
            // The state title and the tap prompt are joined with two spaces. Tapping anywhere on
            // the text navigates to the Access screen, and the test tag lets UI tests find the
            // notice.
            Text(
                text = AccessL10n.stateTitle(accessState) + "  " + AccessL10n.t("tap_to_enter"),
                modifier = Modifier
                    .padding(bottom = 7.dp)
                    .clickable { state.navigate(Screen.Access) }
                    .testTag("composer.accessBlocked"),
                color = DS.amber,
                style = DS.mono(10f, FontWeight.Bold),
            )
        } else {
            Text(
                text = tr("composer.plain_language"),
                modifier = Modifier.padding(bottom = 7.dp),
                color = DS.inkA(0.45f),
                style = DS.sans(11f),
            )
        }

        // Capsule row: rounded-full translucent fill + prompt prefix + text field + send button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(26.dp))
                .padding(horizontal = 14.dp, vertical = if (expanded) 12.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // › prompt prefix
            Text(
                text = "›",
                color = DS.mint,
                style = DS.mono(13f, FontWeight.SemiBold),
            )

            // The field is controlled: it shows ui.draft and sends every edit to setDraft, so
            // typed text appears only after AppState updates the draft. The keyboard Send action
            // calls send directly. The enabled rule computed further down applies only to the
            // button.
            TextField(
                value = ui.draft,
                onValueChange = state::setDraft,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                textStyle = DS.sans(13.5f).copy(color = DS.ink),
                placeholder = {
                    Text(
                        text = if (expanded) tr("composer.say_something") else tr("composer.say_something_eg"),
                        color = DS.inkA(0.40f),
                        style = DS.sans(13.5f),
                    )
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send(state, ui) }),
                singleLine = !expanded,
                minLines = if (expanded) 3 else 1,
                colors = clearTextFieldColors(),
            )

            // Expand/collapse toggle (shown when text is long enough)
            if (ui.draft.length > 60) {
                // The toggle shows only when the draft is longer than 60 characters: 61 characters
                // shows it, 60 does not. Tapping flips expanded.
                Text(
                    text = if (expanded) "⤡" else "⤢",
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .clickable { expanded = !expanded },
                    color = DS.inkA(0.50f),
                    style = DS.sans(14f, FontWeight.SemiBold),
                )
            }

            // Send button: always visible, mint-filled when sending is possible, muted otherwise
            val sendEnabled = ui.draft.isNotBlank() && !ui.busy && !ui.accessBlocked
            // Sending is enabled only when the draft has a non-whitespace character, no request is
            // busy and access is not blocked. For example, a draft of three spaces is blank, so
            // the capsule is disabled.
            SendCapsule(
                enabled = sendEnabled,
                onClick = { send(state, ui) },
            )
        }

        // Expanded char count
        if (expanded && ui.draft.length >= 200) {
            // This is the untrimmed length, counting whitespace. It appears only when expanded and
            // the length is at least 200, so 199 characters shows nothing.
            Text(
                text = "${ui.draft.length}",
                modifier = Modifier.padding(start = 18.dp, top = 4.dp),
                color = DS.inkA(0.40f),
                style = DS.mono(9.5f),
            )
        }
    }
}

/**
 * Uses the ui captured when the calling lambda was composed. The assignee id is passed as-is, even
 * when no matching employee was found.
 */
private fun send(appState: AppState, ui: AppUiState) {
    val text = ui.draft.trim()
    // A draft of only whitespace trims to empty and posts nothing.
    if (text.isEmpty()) return
    appState.postCommand(text, ui.assignTo)
}

/**
 * The clickable modifier takes the enabled flag, so taps are ignored while disabled. The muted
 * fill and half-alpha text are the only visual signal of that state. A corner percentage of 50
 * makes the box a pill.
 */
@Composable
private fun SendCapsule(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (enabled) DS.mint else DS.mint.copy(alpha = 0.25f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = tr("composer.send"),
            color = if (enabled) DS.deepInk else DS.deepInk.copy(alpha = 0.5f),
            style = DS.sans(12f, FontWeight.Bold),
        )
    }
}

/**
 * Lists each unsent entry as a card with its text and error. A header line shows the count and
 * acts as the recover-all control.
 */
@Composable
private fun UnsentPanel(ui: AppUiState, appState: AppState) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A tap recovers each entry by id, then clears the list. It iterates this composition's
        // ui.unsent snapshot, so only the entries shown are recovered before clearUnsent runs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Recover every unsent entry, then clear the list
                    ui.unsent.forEach { entry -> appState.recoverUnsent(entry.id) }
                    appState.clearUnsent()
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The unsent count is passed as a formatting argument to the localized string.
            Text(
                text = tr("composer.unsent", ui.unsent.size),
                modifier = Modifier.weight(1f),
                color = DS.amber,
                style = DS.sans(11f, FontWeight.SemiBold),
            )
        }

        // Cards follow in list order, each with the sent text above its error message in amber.
        ui.unsent.forEach { entry ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.amber.copy(alpha = 0.07f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = entry.text,
                    color = DS.inkA(0.80f),
                    style = DS.sans(12f),
                )
                Text(
                    text = entry.error,
                    color = DS.amber,
                    style = DS.mono(9.5f),
                )
            }
        }
    }
}

/**
 * Transparent container and indicator colors in every state let the TextField blend into the
 * capsule's translucent background without its default fill or underline. Only the cursor keeps
 * the mint accent.
 */
@Composable
private fun clearTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
    cursorColor = DS.mint,
)
