package com.welderio.android.foundation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.welderio.android.foundation.data.MachineName
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.TaskState
import com.welderio.android.foundation.data.getStateLabel
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.state.ChangesOutcome
import com.welderio.android.foundation.ui.theme.DS
import com.welderio.android.foundation.ui.theme.getDot
import com.welderio.android.foundation.ui.theme.tint

// 动作色调对应的颜色
private fun Tone.color(): Color = when (this) {
    Tone.Mint -> DS.mint
    Tone.Amber -> DS.amber
    Tone.Cyan -> DS.cyan
    // Ink is the only tone with reduced alpha, 0.55 of the ink colour, so unlisted actions read as
    // secondary.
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
    var expanded by remember { mutableStateOf(false) }   // 标题点开展开多行
    var showDetails by remember { mutableStateOf(false) } // 执行记录展开
    var showDeleteConfirm by remember { mutableStateOf(false) } // 删除确认对话框
    // 需输入的动作:文本编辑框。
    //  (taskId, actionId);null=未编辑。
    var pendingTextAction by remember { mutableStateOf<Pair<String, String>?>(null) }
    var pendingText by remember { mutableStateOf("") }
    // This one state tint drives the dot, the label, the fill and the border.
    val t = tint(item.state)
    // 等待审批的卡进入时就拉取变更。
    LaunchedEffect(item.id, item.state) {
        // This reruns when the id or state changes. Changes are requested only while the task
        // waits for approval and has an approvalId; other states never trigger a fetch.
        if (item.state == TaskState.WaitingApproval && item.approvalId != null) state.ensureChanges(item.id)
    }
    // 变更可用且确有文件时才传给 TaskBody,否则为 null。
    val change = (ui.changesOutcomes[item.id] as? ChangesOutcome.Ok)?.change
        .takeIf { it?.unavailable == null && !it?.files.isNullOrEmpty() }

    // Waiting-approval cards use stronger tint alpha (0.07 fill, 0.28 border versus 0.04 and 0.12)
    // so they stand out in the list.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(t.copy(alpha = if (item.state == TaskState.WaitingApproval) 0.07f else 0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, t.copy(alpha = if (item.state == TaskState.WaitingApproval) 0.28f else 0.12f), RoundedCornerShape(18.dp))
            .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        // 头部状态行 + 时间
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(getDot(item.state), color = t, style = DS.sans(10f, FontWeight.SemiBold))
            Text(
                getStateLabel(item), modifier = Modifier.padding(start = 6.dp),
                color = t, style = DS.mono(9.5f, FontWeight.Bold).copy(letterSpacing = 1.2f.sp),
            )
            if (item.archived) Text(
                tr("task.archived"), modifier = Modifier.padding(start = 6.dp),
                color = DS.inkA(0.35f), style = DS.mono(9f),
            )
            // The weighted spacer pushes the time to the trailing edge, whatever badges precede
            // it.
            Spacer(Modifier.weight(1f))
            // With no issuedAt the header ends at the spacer and no time is shown.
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
            // There are three cases. Unassigned shows the shared queue label. Assigned with an
            // owner shows the mint pill. Assigned with no ownerName shows the orphan hint.
            if (!item.assigned) {
                // sharedQueue:0.6 字距小文,弱化标签。
                Text(
                    tr("task.shared_queue"),
                    color = DS.inkA(0.35f),
                    style = DS.mono(9f).copy(letterSpacing = 0.6.sp),
                )
            } else if (item.ownerName != null) {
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
            // A null or empty agent renders nothing, so the row may hold only the owner label.
            item.agent?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    MachineName.friendly(it), modifier = Modifier.padding(start = 6.dp),
                    color = DS.inkA(0.4f), style = DS.mono(9.5f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // change is null unless the outcome is Ok, unavailable is null and there is at least one
        // file. A failed, pending or empty result shows no change list.
        TaskBody(ui, state, item, change)
        val dim = DS.inkA(0.5f)
        // Every action id goes through the text dialog, including ones with no obvious need for
        // input. Nothing is sent directly from the action row.
        TaskActions(
            ui, state, item,
            onRequestDelete = { showDeleteConfirm = true },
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
        // The replay link and logs note are composed only while expanded.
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
        // Dismissing by tapping outside only closes the dialog. deleteCommand runs only from the
        // confirm button.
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
    if (pendingAction != null) {
        // The pair's taskId is used for sending, not item.id. It is the id captured when the
        // action was tapped. pendingAction is a local copy so the null check smart-casts the
        // delegated state.
        val (taskId, actionId) = pendingAction
        // Every close path (send, cancel, outside tap) clears both pendingText and
        // pendingTextAction, so the next action opens with an empty field. A blank or
        // whitespace-only entry closes the dialog without calling any state method.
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
                    // singleLine keeps Enter from adding newlines, so the sent text is one line
                    // before trimming.
                    OutlinedTextField(
                        value = pendingText, onValueChange = { pendingText = it },
                        textStyle = DS.sans(13.5f).copy(color = DS.ink), singleLine = true,
                        placeholder = { Text(tr("reply_placeholder"), color = DS.inkA(0.35f)) },
                    )
                    Text(tr("task.followup_note"),
                        modifier = Modifier.padding(top = 10.dp), color = DS.inkA(0.5f), style = DS.sans(11.5f))
                }
            },
            containerColor = DS.bg,
        )
    }
}
