@file:JvmName("TaskStateKt")

package com.welderio.android.foundation.data

/**
 * 任务的展示用状态名。
 * state 是 Unknown 时带出 rawStatus；其余同 [TaskState.label]。
 */
val TaskItem.stateLabel: String
    get() = if (state == TaskState.Unknown) tr("status.unknown_raw", rawStatus) else state.label
