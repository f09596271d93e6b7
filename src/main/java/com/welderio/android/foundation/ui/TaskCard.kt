/*
 * Renders one task as a card in a list: a header with the state and issue time, a tappable title,
 * an ownership row, a body that depends on the task state, a row of actions, and a collapsible
 * execution record. TaskCard holds all local view state and the two dialogs (delete confirmation
 * and text input), while TaskActions and SlotView only raise onDelete and onAction callbacks or
 * call AppState directly. Data is read from AppUiState (feed, changesOutcomes, liveChanges,
 * activity) and every change goes through AppState methods. Approval buttons resolve
 * item.approvalId against ui.feed by id, so they depend on that card still being present in the
 * feed.
 */
package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welderio.android.foundation.data.ActionSlot
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.FeedItem
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.SlotKind
import com.welderio.android.foundation.data.TaskActionPlan
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.TaskState
import com.welderio.android.foundation.data.oneLine
import com.welderio.android.foundation.data.stateLabel
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.ChangesOutcome
import com.welderio.android.foundation.ui.theme.DS
import com.welderio.android.foundation.ui.theme.dot
import com.welderio.android.foundation.ui.theme.tint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Colour role of a pill; actionTone picks it from an action id, and TaskPill and YesNoPill turn it
 * into fill, border and text colours through color().
 */
private enum class Tone { Mint, Amber, Cyan, Ink }

// 动作色调对应的颜色
private fun Tone.color(): Color = when (this) {
    Tone.Mint -> DS.mint
    Tone.Amber -> DS.amber
    Tone.Cyan -> DS.cyan
    // TaskPill's color.copy(alpha = 0.12f) replaces this 0.55 alpha rather than multiplying it, so
    // an inactive Ink pill's fill is ink at 0.12 and its border is ink at 0.30.
    Tone.Ink -> DS.inkA(0.55f)
}

// 按动作 id 选色调:推进类为薄荷、撤回/修改为琥珀、日志与恢复为青色,其余为墨色
private fun actionTone(id: String): Tone = when (id) {
    "approve_permission", "accept_delivery", "resume", "choose_option", "provide_input", "retry" -> Tone.Mint
    "cancel", "revise" -> Tone.Amber
    "inspect_logs", "recovering", "recover" -> Tone.Cyan
    else -> Tone.Ink
}

/** 列表页任务卡:状态点与徽章、owner 标签、可展开标题、动作行与执行记录。 */
@Composable
fun TaskCard(
    ui: AppUiState, state: AppState, item: TaskItem, modifier: Modifier = Modifier,
) {
    // These flags are held with remember, so they survive recomposition but are lost when the card
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }   // 标题点开展开多行
    var showDetails by remember { mutableStateOf(false) } // 执行记录展开
    var showDeleteConfirm by remember { mutableStateOf(false) } // 删除确认对话框
    // 需输入的动作:文本编辑框。
    //  (taskId, actionId);null=未编辑。
    var pendingTextAction by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Text typed in the action dialog; it is cleared together with pendingTextAction on send,
    // cancel and dismiss, so a reopened dialog starts empty.
    var pendingText by remember { mutableStateOf("") }
    // A single state tint drives the dot, the label, and the card's background and border, each at
    // its own alpha.
    val t = item.state.tint()
    // 等待审批的卡进入时就拉取变更。
    LaunchedEffect(item.id, item.state) {
        // Keyed on id and state, so the fetch runs when the card first appears and again each time
        // the task changes state; the call is made only for WaitingApproval tasks that carry an
        // approvalId.
        if (item.state == TaskState.WaitingApproval && item.approvalId != null) state.ensureChanges(item.id)
    }
    // 变更可用且确有文件时才传给 TaskBody,否则为 null。
    val change = (ui.changesOutcomes[item.id] as? ChangesOutcome.Ok)?.change
        .takeIf { it?.unavailable == null && !it?.files.isNullOrEmpty() }

    // Waiting-approval cards use a stronger tint (background 0.07 vs 0.04, border 0.28 vs 0.12) so
    // they stand out in the list.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(t.copy(alpha = if (item.state == TaskState.WaitingApproval) 0.07f else 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, t.copy(alpha = if (item.state == TaskState.WaitingApproval) 0.28f else 0.12f), RoundedCornerShape(18.dp))
            .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        // 头部状态行 + 时间
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Glyph supplied by the state's dot extension, coloured with the same tint as the
            // label beside it.
            Text(item.state.dot, color = t, style = DS.sans(10f, FontWeight.SemiBold))
            Text(
                item.stateLabel, modifier = Modifier.padding(start = 6.dp),
                color = t, style = DS.mono(9.5f, FontWeight.Bold).copy(letterSpacing = 1.2f.sp),
            )
            // The archived marker appears after the state label only when item.archived is true.
            if (item.archived) Text(
                tr("task.archived"), modifier = Modifier.padding(start = 6.dp),
                color = DS.inkA(0.35f), style = DS.mono(9f),
            )
            // The weighted spacer takes the free width and pushes the time to the right edge of
            // the row.
            Spacer(Modifier.weight(1f))
            // issuedAt is epoch milliseconds; when it is null, no time is shown.
            item.issuedAt?.let {
                Text(hhmmOf(it), color = DS.inkA(0.35f), style = DS.mono(9.5f))
            }
        }
        // 标题(点击展开多行)
        Text(
            item.title,
            style = DS.sans(14f, FontWeight.SemiBold),
            color = DS.ink,
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(top = 9.dp)
                .fillMaxWidth()
                .clickable { expanded = !expanded },
        )
        // owner 标签 / sharedQueue + agent。
        // 未分配(assigned 为假)归共享队列;已分配但没有 ownerName 时显示孤儿归属提示。
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!item.assigned) {
                // sharedQueue:0.6 字距小文,弱化标签。
                Text(
                    tr("task.shared_queue"),
                    color = DS.inkA(0.35f),
                    style = DS.mono(9f).copy(letterSpacing = 0.6.sp),
                )
            } else if (item.ownerName != null) {
                // Owner chip: a fully rounded mint background holding a dot and the owner name.
                Row(
                    modifier = Modifier
                        .background(DS.mint.copy(alpha = 0.12f), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("●", color = DS.mint, style = DS.sans(8f, FontWeight.SemiBold))
                    Text(
                        item.ownerName, modifier = Modifier.padding(start = 4.dp),
                        color = DS.mint, style = DS.sans(10f, FontWeight.Bold),
                    )
                }
            } else {
                Text(
                    tr("task.orphan_assignee"),
                    color = DS.inkA(0.45f), style = DS.sans(10f),
                )
            }
            // The agent is shown only when it is non-null and non-empty, passed through
            // MachineName.friendly and cut to one line.
            item.agent?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    MachineName.friendly(it), modifier = Modifier.padding(start = 6.dp),
                    color = DS.inkA(0.4f), style = DS.mono(9.5f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // change is null unless the approval changes loaded as Ok, are not marked unavailable and
        // list at least one file, so the waiting-approval file summary is omitted otherwise.
        TaskBody(ui, state, item, change)
        // Dim ink colour for the execution-record header text.
        val dim = DS.inkA(0.5f)
        // TaskActions opens no dialogs itself; it raises onDelete or onAction, and this card shows
        // the matching dialog below the Column.
        TaskActions(
            ui, state, item,
            onDelete = { showDeleteConfirm = true },
            // 所有动作都先弹编辑框,由对话框决定如何发送。
            onAction = { a -> pendingTextAction = item.id to a },
        )
        // 执行记录块(点击展开)
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { showDetails = !showDetails },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("task.exec_record"), color = dim, style = DS.sans(11f, FontWeight.SemiBold))
            Text(if (showDetails) "⌃" else "⌄", modifier = Modifier.padding(start = 6.dp),
                color = DS.inkA(0.3f), style = DS.sans(9f, FontWeight.Bold))
        }
        // The expanded record offers a link that opens the full run through openReplay, followed
        // by a static note.
        if (showDetails) {
            Column(modifier = Modifier.padding(top = 6.dp)) {
                Text(
                    tr("task.replay_full"),
                    color = DS.cyan,
                    style = DS.sans(11.5f),
                    modifier = Modifier.clickable { state.openReplay(item.id) },
                )
                Text(tr("task.logs_note"), modifier = Modifier.padding(top = 6.dp), color = DS.inkA(0.4f), style = DS.sans(10.5f))
            }
        }
    }

    // 删除确认对话框:确认后才调用 deleteCommand。
    if (showDeleteConfirm) {
        // Tapping outside or pressing back only closes the dialog; deleteCommand runs only from
        // the confirm button, after the flag has been cleared.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; state.deleteCommand(item.id) }) {
                    Text(tr("action.delete"), color = Color(0xFFFF8A80)) // 红色危险色
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text(tr("action.cancel")) }
            },
            title = { Text(tr("task.confirm_delete")) },
            text = { Text(tr("task.delete_warning")) },
            containerColor = DS.bg,
        )
    }

    // 需输入的动作:文本非空才发送。
    val pendingAction = pendingTextAction
    // Copy into a local val so that it can be smart-cast and destructured.
    if (pendingAction != null) {
        // taskId is the item.id captured when the action was raised, and actionId is the slot id
        // or "followup".
        val (taskId, actionId) = pendingAction
        // On send the input is trimmed, and blank or whitespace-only text closes the dialog
        // without any call. Every exit path resets both fields. For example, actionId "revise"
        // with "  add tests " calls followup(taskId, "add tests").
        AlertDialog(
            onDismissRequest = { pendingTextAction = null; pendingText = "" },
            confirmButton = {
                TextButton(onClick = {
                    val trimmedPendingText = pendingText.trim()
                    if (trimmedPendingText.isNotEmpty()) {
                        // 路由:revise→follow-up;provide_input→choose-option;
                        //  其余→command-action(文本作 payload)。
                        when (actionId) {
                            "revise" -> state.followup(taskId, trimmedPendingText)
                            "provide_input" -> state.chooseOption(taskId, trimmedPendingText)
                            else -> state.commandAction(taskId, actionId, trimmedPendingText)
                        }
                    }
                    pendingText = ""; pendingTextAction = null
                }) { Text(tr("action.send")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingText = ""; pendingTextAction = null }) { Text(tr("action.cancel")) }
            },
            title = {
                // 按动作给标题文案。
                Text(if (actionId == "followup") tr("task.followup") else tr("task.what_to_add"),
                    color = DS.ink, style = DS.sans(15f, FontWeight.Bold))
            },
            text = {
                Column {
                    // A single-line field; each keystroke writes pendingText, which recomposes the
                    // dialog with the new value.
                    OutlinedTextField(
                        value = pendingText, onValueChange = { pendingText = it },
                        textStyle = DS.sans(13.5f).copy(color = DS.ink), singleLine = true,
                        placeholder = { Text(tr("reply_placeholder"), color = DS.inkA(0.35f)) },
                    )
                    // The explanatory note sits under the field and is the same for every action.
                    Text(tr("task.followup_note"),
                        modifier = Modifier.padding(top = 10.dp), color = DS.inkA(0.5f), style = DS.sans(11.5f))
                }
            },
            containerColor = DS.bg,
        )
    }
}

// ── 任务卡正文：按 state 呈现 ──
@Composable
private fun TaskBody(state: AppUiState, appState: AppState, item: TaskItem, changes: ChangeSet?) {
    // The first matching branch wins, so order matters. A Running task without a currentStep falls
    // through to the later checks such as runFinished, a Queued task shows a body only when it has
    // a failure or runtime switches, and states that match no branch render no body.
    when {
        // Running：当前 step + 实时工作区
        item.state == TaskState.Running && item.currentStep != null -> {
            Column(Modifier.padding(top = 9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An active breathing dot marks a run in progress, next to the step text.
                    BreathingDot(active = true)
                    // The when condition has already checked that currentStep is non-null before
                    // the !! here.
                    Text(
                        item.currentStep!!, color = DS.cyan, style = DS.mono(10.5f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                // Reads per-task maps keyed by item.id. Missing activity becomes an empty value
                // through orEmpty, liveChanges and activityTotal may be null, and sessionStatus is
                // fixed because this branch only handles Running.
                LiveWorkspace(
                    changes = state.liveChanges[item.id],
                    activity = state.activity[item.id].orEmpty(),
                    activityTotal = state.activityTotal[item.id],
                    sessionStatus = "RUNNING",
                    onOpenFullDiff = { appState.openReplay(item.id) },
                )
            }
        }

        // 依赖阻塞
        item.state == TaskState.WaitingDependency -> {
            // The count comes from blockedBy: for example, three blockers give
            // tr("task.blocked_n", 3), and an empty list uses the single-blocker text.
            val note = if (item.blockedBy.isEmpty()) tr("task.blocked_one")
                       else tr("task.blocked_n", item.blockedBy.size)
            Text(
                note, color = DS.inkA(0.55f), style = DS.sans(11.5f),
                modifier = Modifier.padding(top = 9.dp),
            )
        }

        // 等待确认：agent 提的确认问题 + 改动摘要
        item.state == TaskState.WaitingApproval -> {
            Column(Modifier.padding(top = 7.dp)) {
                // The ask line appears only for a non-null, non-empty approvalAsk.
                item.approvalAsk?.takeIf { it.isNotEmpty() }?.let { ask ->
                    Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text("✋", color = DS.amber, style = DS.sans(10f, FontWeight.SemiBold))
                        Text(
                            ask, color = DS.amber, style = DS.sans(11.5f),
                            modifier = Modifier.padding(start = 5.dp),
                        )
                    }
                }
                // The summary needs the filtered change passed in from TaskCard, and missing
                // counts default to 0. For example, 4 files with added null and deleted 7 gives
                // the arguments 4, 0, 7.
                changes?.let { c ->
                    Text(
                        tr("task.n_files_changes", c.files?.size ?: 0, c.added ?: 0, c.deleted ?: 0),
                        color = DS.inkA(0.55f), style = DS.mono(11f, FontWeight.SemiBold),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }

        // 依赖失败
        item.state == TaskState.DependencyFailed -> {
            // A fixed amber note; this state carries no per-task detail in the body.
            Text(
                tr("task.dep_failed_note"), color = DS.amber, style = DS.sans(11.5f),
                modifier = Modifier.padding(top = 9.dp),
            )
        }

        // 已排队：上次失败 + runtime 切换次数
        item.state == TaskState.Queued && (item.lastFailure != null || item.runtimeSwitches > 0) -> {
            // Reached only for Queued tasks that have a lastFailure or at least one runtime
            // switch, so at least one of the two lines below is drawn.
            Column(Modifier.padding(top = 9.dp)) {
                item.lastFailure?.let {
                    // oneLine flattens the failure text, and maxLines = 1 ellipsizes anything
                    // longer than one line.
                    Text(tr("task.last_attempt", oneLine(it)), color = DS.amber, style = DS.sans(11f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The switch count line is skipped at 0, so a task with only a failure shows just
                // the amber line.
                if (item.runtimeSwitches > 0) {
                    Text(
                        tr("task.runtime_switches", item.runtimeSwitches),
                        color = DS.inkA(0.5f), style = DS.sans(10.5f),
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }

        // 已结束：一句结果（「做了什么」）+ 产物条
        item.runFinished -> {
            // A blank summary is treated as absent, which leaves only the artifact strip.
            val did = item.resultSummary?.did?.takeIf { it.isNotEmpty() }
            if (did != null) {
                Row(modifier = Modifier.padding(top = 9.dp), verticalAlignment = Alignment.Top) {
                    Text("→", color = DS.inkA(0.35f), style = DS.sans(10f, FontWeight.SemiBold))
                    Text(
                        did, color = DS.inkA(0.55f), style = DS.mono(10.5f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            // The artifact strip is shown for every finished run, whether or not there is a
            // summary line.
            ArtifactStrip(state, appState, item.id, item.title, item.ownerName, Modifier.padding(top = 8.dp))
        }
    }
}

// Lays out the action pills and buttons of a task card according to the task's state.
@Composable
private fun TaskActions(
  state: AppUiState,
  appState: AppState,
  item: TaskItem,
  onDelete: () -> Unit,
  onAction: (String) -> Unit
) {
  // Every control in the action row is disabled while the app is busy or its data is stale.
  val enabled = !state.busy && !state.stale
  val questionId = item.questionId
  if (questionId != null) {
    // A pending question replaces all other actions with a yes/no answer.
    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      // The question is looked up in the feed. If it is not found, the pills still render but
      // clicking them calls nothing.
      val question = state.feed.firstOrNull { it.id == questionId }
      // Yes is the filled, active pill, and its localized label is also the answer text sent.
      YesNoPill(tr("common.yes"), Tone.Mint, true, enabled, onClick = {
        if (question != null) appState.answerQuestion(question, tr("common.yes"))
      })
      // The No pill is outlined in amber and sends the literal "No" as the answer.
      YesNoPill("No", Tone.Amber, false, enabled, Modifier.padding(start = 8.dp), onClick = {
        if (question != null) appState.answerQuestion(question, "No")
      })
    }
    // The early return means a card with a pending question shows no state-based actions and no
    // delete button.
    return
  }
  when (item.state) {
    TaskState.WaitingApproval -> {
      // The plan takes the next actions, whether the approval card is present in the feed, and
      // whether the run finished. Its onCard slots come before the rest in one row, and only the
      // first slot has no leading padding.
      val plan = TaskActionPlan.waitingApproval(item.nextActions, approvalCard(state, item) != null, item.runFinished)
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        (plan.onCard + plan.rest).forEachIndexed { index, slot ->
          SlotView(state, appState, item, slot, enabled, onAction, if (index == 0) Modifier else Modifier.padding(start = 8.dp))
        }
      }
    }
    TaskState.Completed, TaskState.PartiallyCompleted -> {
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The choice-needed pill takes precedence over the diff pill. The diff pill appears only
        // when filesTouched is exactly true, so null counts as false.
        if (item.continuationState == "waiting_choice") {
          // The choices themselves are answered on the replay screen.
          TaskPill(tr("task.your_choice_needed"), Tone.Mint, false, enabled, onClick = { taskActionReplay(appState, item) })
        } else if (item.filesTouched == true) {
          TaskPill(tr("common.diff"), Tone.Cyan, false, enabled, onClick = { openReview(state, appState, item) })
        }
        // With showFollowUp false, completed cards never get the follow-up pill, and onAction
        // keeps its empty default.
        NextActionPills(state, appState, item, enabled, false)
        // The archive pill toggles, showing unarchive for an archived task and archive otherwise.
        TaskPill(
          if (item.archived) tr("task.unarchive") else tr("task.archive"),
          Tone.Ink,
          false,
          enabled,
          Modifier.padding(start = 8.dp),
          onClick = { taskActionArchive(appState, item) }
        )
      }
    }
    TaskState.Failed -> {
      // The plan splits the next actions into a primary row, which ends with the overflow button,
      // and an optional secondary row.
      val plan = TaskActionPlan.failed(item.nextActions)
      Column(Modifier.padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Primary slots are weighted without fill, so long labels shrink and ellipsize instead
          // of pushing the overflow button off the row.
          plan.primary.forEachIndexed { index, slot ->
            SlotView(
              state, appState, item, slot, enabled, onAction,
              if (index == 0) Modifier.weight(1f, fill = false)
              else Modifier.padding(start = 8.dp).weight(1f, fill = false)
            )
          }
          // The overflow button routes to onDelete, which opens TaskCard's delete confirmation; it
          // obeys the same enabled flag as the pills.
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
        // The secondary row is laid out only when the plan has secondary slots.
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
        // For this state the only action offered is delete, again through TaskCard's confirmation
        // dialog.
        TaskPill(tr("task.delete"), Tone.Amber, false, enabled, onClick = { onDelete() })
      }
    }
    else -> {
      Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // All other states get the follow-up pill while the run has not finished, then the pills
        // from nextActions, with onAction wired so that input-needing actions open TaskCard's
        // dialog.
        NextActionPills(state, appState, item, enabled, true, onAction)
      }
    }
  }
}

private fun taskActionReplay(state: AppState, item: TaskItem) {
    state.openReplay(item.id)
}

private fun taskActionArchive(state: AppState, item: TaskItem) {
    // Passes the opposite of the current archived flag, so the same pill archives or restores.
    state.archive(item.id, !item.archived)
}

// Opens the linked approval card when it is still in the feed, otherwise the run replay.
private fun openReview(ui: AppUiState, state: AppState, item: TaskItem) {
    // A blank approval id counts as none, the same rule that approvalCard uses.
    val candidateId = item.approvalId?.takeIf { it.isNotBlank() }
    val candidate = candidateId?.let { id ->
        ui.feed.firstOrNull { it.id == id }
    }
    // Falls back to the replay when there is no id or the card is no longer in the feed.
    if (candidate != null) {
        state.openReviewItem(candidate.id)
    } else {
        state.openReplay(item.id)
    }
}

/**
 * Maps one ActionSlot to a view. For buttons, the slot id decides whether a click goes to
 * TaskCard's dialog through onAction, to a navigation, or to a direct AppState call. Unknown ids
 * are sent through commandAction with a null payload.
 */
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
        // Elsewhere slots take no space and render nothing on the card.
        SlotKind.Elsewhere -> Unit
        SlotKind.Button -> TaskPill(
            slot.label,
            actionTone(slot.id),
            slot.prominent,
            enabled,
            modifier,
        ) {
            // approve and deny act only when approvalCard finds the card in the feed; otherwise
            // the click has no effect.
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

/**
 * Draws the optional follow-up pill followed by one view for each slot that TaskActionPlan.pills
 * builds from the next actions.
 */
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
            // "followup" reaches TaskCard's dialog, which picks its title from this id.
            onAction("followup")
        }
    }
    // Every pill gets 8 dp of start padding, including the first, so the row starts indented when
    // there is no follow-up pill.
    TaskActionPlan.pills(item.nextActions).forEach { slot ->
        SlotView(state, appState, item, slot, enabled, onAction, Modifier.padding(start = 8.dp))
    }
}

/**
 * Resolves item.approvalId to its feed card; returns null when the id is missing, blank, or not in
 * the feed.
 */
private fun approvalCard(state: AppUiState, item: TaskItem): FeedItem? {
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

/**
 * A non-clickable in-progress chip: a small 10 dp spinner and the slot label on a light cyan pill.
 */
@Composable
private fun RecoveringLabel(slot: ActionSlot, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(DS.cyan.copy(alpha = 0.10f), RoundedCornerShape(50))
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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

/**
 * Active pills are filled with the tone and use deepInk text. Inactive pills have a 12% fill, a
 * 30% border and tone-coloured text.
 */
@Composable
private fun TaskPill(
    label: String,
    tone: Tone,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val color = tone.color()
    val fill = if (active) color else color.copy(alpha = 0.12f)
    // Background, border and clickable come before the inner padding, so the whole padded pill is
    // the tap target.
    Box(
        modifier = modifier
            .background(fill, RoundedCornerShape(50))
            .then(
                if (active) Modifier
                else Modifier.border(1.dp, color.copy(alpha = 0.30f), RoundedCornerShape(50)),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels are limited to one line and ellipsized, which works with the weighted slots in
        // the failed row.
        Text(
            text = label,
            color = if (active) DS.deepInk else color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = DS.sans(11.5f, FontWeight.SemiBold),
        )
    }
}

/**
 * A variant of TaskPill for the yes/no answer: 11 dp corners, a 14% inactive fill, no border,
 * larger text and no line limit.
 */
@Composable
private fun YesNoPill(
    label: String,
    tone: Tone,
    active: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val color = tone.color()
    val fill = if (active) color else color.copy(alpha = 0.14f)
    Box(
        modifier = modifier
            .background(fill, RoundedCornerShape(11.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) DS.deepInk else color,
            style = DS.sans(12.5f, FontWeight.SemiBold),
        )
    }
}

/**
 * Formats epoch milliseconds as 24-hour HH:mm in the device's default zone, building a new
 * formatter on each call.
 */
private fun hhmmOf(epochMillis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))

private fun setPairState(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun setStringState(state: MutableState<String>, s: String) {
    state.value = s
}
