package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.TaskActionPlan
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.TaskState
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// Lays out the action pills and buttons of a task card according to the task's state.
@Composable
private fun TaskActions(
  state: AppUiState,
  appState: AppState,
  item: TaskItem,
  onDelete: () -> Unit,
  onAction: (String) -> Unit
) {
  // Every action on the card is disabled while the app is busy or its state is stale.
  val enabled = !state.busy && !state.stale
  val questionId = item.questionId
  if (questionId != null) {
    // A pending question replaces all other actions with a yes/no answer.
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      // When no feed entry matches the question id, both pills still render, but tapping them does
      // nothing.
      val question = state.feed.firstOrNull { it.id == questionId }
      YesNoPill(tr("common.yes"), Tone.Mint, true, enabled, onClick = {
        if (question != null) appState.answerQuestion(question, tr("common.yes"))
      })
      YesNoPill("No", Tone.Amber, false, enabled, Modifier.padding(start = 8.dp), onClick = {
        if (question != null) appState.answerQuestion(question, "No")
      })
    }
    // Returning here keeps the state-specific actions below from also appearing.
    return
  }
  when (item.state) {
    TaskState.WaitingApproval -> {
      // The plan depends on whether an approval card exists for this task and whether its run has
      // finished. On-card slots come before the rest, and only the first slot has no leading gap.
      val plan = TaskActionPlan.waitingApproval(item.nextActions, approvalCard(state, item) != null, item.runFinished)
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        (plan.onCard + plan.rest).forEachIndexed { index, slot ->
          SlotView(state, appState, item, slot, enabled, onAction, if (index == 0) Modifier else Modifier.padding(start = 8.dp))
        }
      }
    }
    TaskState.Completed, TaskState.PartiallyCompleted -> {
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A pending choice takes precedence over the diff pill. A null filesTouched counts as
        // false.
        if (item.continuationState == "waiting_choice") {
          TaskPill(tr("task.your_choice_needed"), Tone.Mint, false, enabled, onClick = { appState.openChoice(item) })
        } else if (item.filesTouched == true) {
          TaskPill(tr("common.diff"), Tone.Cyan, false, enabled, onClick = { openReview(state, appState, item) })
        }
        NextActionPills(state, appState, item, enabled, false)
        TaskPill(
          if (item.archived) tr("task.unarchive") else tr("task.archive"),
          Tone.Ink,
          false,
          enabled,
          Modifier.padding(start = 8.dp),
          onClick = { appState.toggleArchived(item) }
        )
      }
    }
    TaskState.Failed -> {
      val plan = TaskActionPlan.failed(item.nextActions)
      Column(Modifier.padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Weight without fill lets primary slots shrink to leave room for the trailing delete
          // box, without stretching when space is free.
          plan.primary.forEachIndexed { index, slot ->
            SlotView(
              state, appState, item, slot, enabled, onAction,
              if (index == 0) Modifier.weight(1f, fill = false)
              else Modifier.padding(start = 8.dp).weight(1f, fill = false)
            )
          }
          // The "···" box is this state's delete control.
          Box(
            Modifier
              .padding(start = 8.dp)
              .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(9.dp))
              .clickable(enabled = enabled, onClick = onDelete)
              .padding(horizontal = 12.dp, vertical = 8.dp)
          ) {
            Text("\u00b7\u00b7\u00b7", color = DS.inkA(0.55f), style = DS.sans(13f, FontWeight.SemiBold))
          }
        }
        // The second row is skipped when there are no secondary slots, so no empty padded row
        // appears.
        if (plan.secondary.isNotEmpty()) {
          Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            plan.secondary.forEachIndexed { index, slot ->
              SlotView(state, appState, item, slot, enabled, onAction, if (index == 0) Modifier else Modifier.padding(start = 8.dp))
            }
          }
        }
      }
    }
    TaskState.DependencyFailed -> {
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        TaskPill(tr("task.delete"), Tone.Amber, false, enabled, onClick = { onDelete() })
      }
    }
    else -> {
      // Unlike the completed branch, this call receives onAction.
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        NextActionPills(state, appState, item, enabled, true, onAction)
      }
    }
  }
}
