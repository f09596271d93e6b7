package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.ActionSlot
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.SlotKind
import com.welderio.android.foundation.data.TaskActionPlan
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

private fun taskActionReplay(state: AppState, item: TaskItem) {
    state.openReplay(item.id)
}

private fun taskActionArchive(state: AppState, item: TaskItem) {
    // Sends the opposite of the current flag, so the same action archives an active task and
    // restores an archived one.
    state.archive(item.id, !item.archived)
}

// Opens the linked approval card when it is still in the feed, otherwise the run replay.
private fun openReview(ui: AppUiState, state: AppState, item: TaskItem) {
    // A blank approvalId counts as no approval, and the review falls back to the replay.
    val candidateId = item.approvalId?.takeIf { it.isNotBlank() }
    val candidate = candidateId?.let { id ->
        ui.feed.firstOrNull { it.id == id }
    }
    if (candidate != null) {
        state.openReviewItem(candidate.id)
    } else {
        state.openReplay(item.id)
    }
}

@Composable
private fun SlotView(
    state: AppUiState,
    appState: AppState,
    item: TaskItem,
    slot: ActionSlot,
    enabled: Boolean,
    onAction: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    when (slot.kind) {
        SlotKind.Progress -> RecoveringLabel(slot, modifier)
        SlotKind.Note -> NoteLabel(slot, modifier)
        // Elsewhere slots draw nothing in this row.
        SlotKind.Elsewhere -> Unit
        SlotKind.Button -> TaskPill(
            slot.label,
            actionTone(slot.id),
            slot.prominent,
            enabled,
            modifier,
        ) {
            // Input and revise are handed to the caller through onAction, and any id not listed
            // here goes to commandAction with no payload.
            when (slot.id) {
                "provide_input" -> onAction(slot.id)
                "approve_permission" -> openReview(state, appState, item)
                "approve" -> approvalCard(state, item)?.let { appState.actFeed(it, true) }
                "deny" -> approvalCard(state, item)?.let { appState.actFeed(it, false) }
                "review" -> openReview(state, appState, item)
                "accept_delivery" -> appState.acceptDelivery(item.id)
                "inspect_logs" -> appState.openReplay(item.id)
                "revise" -> onAction(slot.id)
                else -> appState.commandAction(item.id, slot.id, null)
            }
        }
    }
}

@Composable
private fun NextActionPills(
    state: AppUiState,
    appState: AppState,
    item: TaskItem,
    enabled: Boolean,
    showFollowUp: Boolean,
    onAction: (String) -> Unit = {},
) {
    // The follow-up pill is only offered while the run has not finished.
    if (showFollowUp && !item.runFinished) {
        TaskPill(tr("task.followup"), Tone.Mint, false, enabled) {
            onAction("followup")
        }
    }
    // Plan slots follow the follow-up pill, each with 8dp of space on its start side.
    TaskActionPlan.pills(item.nextActions).forEach { slot ->
        SlotView(state, appState, item, slot, enabled, onAction, Modifier.padding(start = 8.dp))
    }
}

private fun approvalCard(state: AppUiState, item: TaskItem): FeedItem? {
    // A missing or blank approvalId yields null, so approve and deny do nothing when the linked
    // card is no longer in the feed.
    val id = item.approvalId?.takeIf { it.isNotBlank() } ?: return null
    return state.feed.firstOrNull { it.id == id }
}

@Composable
private fun NoteLabel(slot: ActionSlot, modifier: Modifier = Modifier) {
    Text(
        slot.label,
        modifier = modifier,
        color = DS.ink.copy(alpha = 0.55f),
        style = DS.sans(11.5f, FontWeight.SemiBold),
    )
}

@Composable
private fun RecoveringLabel(slot: ActionSlot, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(horizontal = 11.dp, vertical = 6.dp)
            .background(DS.cyan.copy(alpha = 0.10f), RoundedCornerShape(50)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is fixed at 10dp so it stays no taller than the 11.5 size label beside it.
        CircularProgressIndicator(
            modifier = Modifier.width(10.dp).height(10.dp),
            color = DS.cyan,
            strokeWidth = 1.5.dp,
        )
        Text(
            slot.label,
            modifier = Modifier.padding(start = 5.dp),
            color = DS.cyan,
            style = DS.sans(11.5f, FontWeight.SemiBold),
        )
    }
}
