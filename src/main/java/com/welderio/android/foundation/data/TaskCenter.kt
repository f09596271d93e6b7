/*
 * Turns issued commands, a feed of pending questions and approvals, and per-command progress lines
 * into a sorted task list, then narrows it by filter group and archive flag and splits it into
 * calendar days. build must run first, and filter and byDay take its output. byDay keeps the order
 * it is given, so build's output yields undated tasks first, then days from newest to oldest.
 */
package com.welderio.android.foundation.data

import com.welderio.android.foundation.state.Filter

/** 从下发指令 + 反馈流 + 进度，装配任务中心的任务清单（含自然折叠）。 */
object TaskCenter {

    fun build(
        commands: List<Command>,
        feed: List<FeedItem>,
        progress: Map<String, List<ProgressLine>>,
        employees: List<AIEmployee> = emptyList(),
    ): List<TaskItem> {
        // 待办 question / approval → 挂到对应指令（按 taskId），只认 pending（isPending）。
        // approval 排除 outcome == "failed" 的反馈项。
        // approval：同一指令的 feedHint / pendingApprovalId。
        val approvalIdByTask = HashMap<String, String>()
        val approvalFeedHint = HashMap<String, String>()
        // Later feed items for the same taskId overwrite earlier ones, so the last pending
        // approval in feed order supplies the id. A later item with a blank subtitle leaves an
        // earlier hint in place, so hint and id can come from different items.
        feed.filter { it.category == "approval" && it.isPending && it.outcome != "failed" }.forEach {
            val tid = it.taskId ?: return@forEach
            approvalIdByTask[tid] = it.id
            it.subtitle?.trim()?.takeIf { s -> s.isNotEmpty() }?.let { s -> approvalFeedHint[tid] = s }
        }
        val questionFor = HashMap<String, String>()
        // Questions also take the last pending item per taskId, and items with a null taskId are
        // skipped here as for approvals.
        feed.filter { it.category == "question" && it.isPending }.forEach { it.taskId?.let { tid -> questionFor[tid] = it.id } }

        // 员工 id → 名称
        val employeeNameById = employees.associate { it.id to it.name }

        return commands.mapNotNull { c ->
            if (c.deletedAt != null) return@mapNotNull null
            val q = questionFor[c.id]
            val a = approvalIdByTask[c.id]
            // Any pending question or approval can override the raw status, e.g. status "done"
            // plus a pending question gives WaitingApproval rather than Completed or
            // PartiallyCompleted.
            val awaiting = q != null || a != null

            val state = when (c.status) {
                // 失败 / 不支持的指令判成 Failed；若带有待办问诊或待授权则让位给 WaitingApproval。
                "failed", "unsupported" -> if (awaiting) TaskState.WaitingApproval else TaskState.Failed
                "pending" -> if (c.pausedAt != null) TaskState.Paused else TaskState.Queued
                "dependency_failed" -> TaskState.DependencyFailed
                "blocked" -> TaskState.WaitingDependency   // 依赖未满足，未入队（非失败）
                "done" -> when {
                    awaiting -> TaskState.WaitingApproval
                    c.partialSuccess -> TaskState.PartiallyCompleted
                    else -> TaskState.Completed
                }
                "claimed" -> TaskState.Running
                "waiting_approval" -> TaskState.WaitingApproval
                else -> if (awaiting) TaskState.WaitingApproval else TaskState.Unknown
            }

            // The summary is preferred and the error is the fallback, each trimmed; summary "  "
            // with error "timeout" gives "timeout", and two blank values give null.
            val outcome = (c.summary?.trim()?.takeIf { it.isNotEmpty() } ?: c.error?.trim()?.takeIf { it.isNotEmpty() })
            // Any non-blank employeeId sets assigned, even when the id is missing from employees
            // and ownerName stays null.
            val empId = c.employeeId?.trim()?.takeIf { it.isNotEmpty() }
            // currentStep is filled only for Running tasks, from the action of the last progress
            // line for this command id.
            TaskItem(
                id = c.id,
                title = c.text,
                issuedAt = parseIso(c.issuedAt),
                agent = c.claimedBy,
                state = state,
                rawStatus = c.status,
                outcome = outcome,
                currentStep = if (state == TaskState.Running) progress[c.id]?.lastOrNull()?.action else null,
                failureKind = c.failureKind?.takeIf { it.isNotEmpty() },
                failureNextStep = c.failureNextStep?.takeIf { it.isNotEmpty() },
                archived = c.archivedAt != null,
                ownerName = empId?.let { employeeNameById[it] },
                assigned = empId != null,
                questionId = questionFor[c.id],
                // 对应待授权反馈项的 id
                approvalId = approvalIdByTask[c.id],
                // 待授权反馈项的副标题
                approvalAsk = approvalFeedHint[c.id],
                filesTouched = c.filesTouched,
                blockedBy = c.dependsOn ?: emptyList(),
                nextActions = c.nextActions,
                resultSummary = c.resultSummary,
                continuationState = c.continuationState,
                lastFailure = c.lastFailure?.trim()?.takeIf { it.isNotEmpty() },
                runtimeSwitches = c.runtimeSwitches ?: 0,
            )
        }.sortedWith { a, b ->
            when {
                // Tasks without a parsed issue time sort before all dated ones, and dated tasks
                // run newest first because b is compared against a.
                a.issuedAt == null && b.issuedAt == null -> 0
                a.issuedAt == null -> -1
                b.issuedAt == null -> 1
                else -> b.issuedAt.compareTo(a.issuedAt)
            }
        }
    }

    /**
     * Archived tasks are hidden unless the filter is Done or showArchived is true.
     */
    fun filter(items: List<TaskItem>, f: Filter, showArchived: Boolean): List<TaskItem> =
        items.filter { t ->
            if (t.archived && f != Filter.Done && !showArchived) return@filter false
            // All passes every task that survived the archive check; any other filter keeps only
            // tasks whose state group equals it.
            f == Filter.All || t.state.group == f
        }

    /** 按自然日分组，分组顺序沿用各日首次出现的顺序；无时间的条目归入 Long.MIN_VALUE。 */
    fun byDay(items: List<TaskItem>): List<Pair<Long, List<TaskItem>>> {
        val keys = ArrayList<Long>()
        val groups = LinkedHashMap<Long, MutableList<TaskItem>>()
        for (t in items) {
            val ms = t.issuedAt
            val day = if (ms != null) startOfDay(ms) else Long.MIN_VALUE
            if (day !in groups) keys += day
            // Tasks keep their input order inside each day's group.
            groups.getOrPut(day) { mutableListOf() } += t
        }
        return keys.map { it to (groups[it] ?: emptyList()) }
    }
}
