/*
 * Gives each task status its raw string, a translated label and a filter group, and marks
 * completed, partially completed, failed and dependency-failed as terminal.
 */
package com.welderio.android.foundation.data

import com.welderio.android.foundation.state.Filter

/** 任务状态。 */
enum class TaskState(val raw: String) {
    Queued("queued"),
    Running("running"),
    Paused("paused"),
    WaitingDependency("waitingDependency"),
    DependencyFailed("dependencyFailed"),
    WaitingApproval("waitingApproval"),
    Completed("completed"),
    PartiallyCompleted("partiallyCompleted"),
    Failed("failed"),
    Unknown("unknown");

    /** 状态展示名。 */
    val label: String
        get() = when (this) {
            Queued -> tr("status.queued")
            Running -> tr("status.running")
            Paused -> tr("status.paused")
            WaitingDependency -> tr("status.waiting_dependency")
            DependencyFailed -> tr("status.dependency_failed")
            WaitingApproval -> tr("status.waiting_approval")
            Completed -> tr("status.completed")
            // Unlike the others, this label comes from a replay key rather than a status key.
            PartiallyCompleted -> tr("replay.partially_done")
            Failed -> tr("status.failed")
            // With no raw status here, "?" fills the placeholder; TaskItem.stateLabel passes the
            // real rawStatus instead.
            Unknown -> tr("status.unknown_raw", "?")
        }

    /** 状态所属的筛选分组。 */
    val group: Filter
        get() = when (this) {
            // Unknown is not terminal and is shown under Running.
            Queued, Running, Paused, WaitingDependency, Unknown -> Filter.Running
            DependencyFailed, Failed -> Filter.Failed
            WaitingApproval -> Filter.Todo
            Completed, PartiallyCompleted -> Filter.Done
        }

    /** 是否为终态。 */
    fun isTerminal(): Boolean =
        this == Completed || this == PartiallyCompleted || this == Failed || this == DependencyFailed
}
