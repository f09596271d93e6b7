package com.welderio.android.foundation.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.android.foundation.data.ChangeSet
import com.welderio.android.foundation.data.TaskItem
import com.welderio.android.foundation.data.TaskState
import com.welderio.android.foundation.data.oneLine
import com.welderio.android.foundation.data.tr
import com.welderio.android.foundation.state.AppState
import com.welderio.android.foundation.state.AppUiState
import com.welderio.android.foundation.ui.theme.DS

// ── 任务卡正文：按 state 呈现 ──
@Composable
private fun TaskBody(state: AppUiState, appState: AppState, item: TaskItem, changes: ChangeSet?) {
    // Branches are tried in order and only the first match renders. A Running item with no
    // currentStep, or a Queued item with no failure and no switches, skips its branch and may fall
    // through to a later one. If none match, the card has no body.
    when {
        // Running：当前 step + 实时工作区
        item.state == TaskState.Running && item.currentStep != null -> {
            Column(Modifier.padding(top = 9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BreathingDot(on = true)
                    Text(
                        item.currentStep!!, color = DS.cyan, style = DS.mono(10.5f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                // liveChanges and activityTotal may have no entry for this id and are passed as
                // null. Missing activity becomes an empty list.
                LiveWorkspace(
                    changes = state.liveChanges[item.id],
                    events = state.activity[item.id].orEmpty(),
                    activityTotal = state.activityTotal[item.id],
                    statusText = "RUNNING",
                    onOpenReplay = { appState.openReplay(item.id) },
                )
            }
        }

        // 依赖阻塞
        item.state == TaskState.WaitingDependency -> {
            // An empty blockedBy uses the single-blocker note rather than showing a count of 0.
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
                // A null or empty ask hides the ✋ row. The change summary below can still show.
                item.approvalAsk?.takeIf { it.isNotEmpty() }?.let { ask ->
                    Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text("✋", color = DS.amber, style = DS.sans(10f, FontWeight.SemiBold))
                        Text(
                            ask, color = DS.amber, style = DS.sans(11.5f),
                            modifier = Modifier.padding(start = 5.dp),
                        )
                    }
                }
                // The summary line appears only when changes is non-null. Missing file, added or
                // deleted counts show as 0.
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
            Text(
                tr("task.dep_failed_note"), color = DS.amber, style = DS.sans(11.5f),
                modifier = Modifier.padding(top = 9.dp),
            )
        }

        // 已排队：上次失败 + runtime 切换次数
        item.state == TaskState.Queued && (item.lastFailure != null || item.runtimeSwitches > 0) -> {
            // This branch is reached only with a lastFailure or at least one runtime switch, so
            // the column is never empty.
            Column(Modifier.padding(top = 9.dp)) {
                item.lastFailure?.let {
                    // lastFailure goes through oneLine and is clipped to a single line.
                    Text(tr("task.last_attempt", oneLine(it)), color = DS.amber, style = DS.sans(11f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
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
            // An empty did is treated like a missing one, and the arrow row is skipped.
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
            // The artifact strip is shown for every finished run, even when there is no did row.
            ArtifactStrip(state, appState, item.id, item.title, item.ownerName, Modifier.padding(top = 8.dp))
        }
    }
}
