/*
 * Maps employee states and task or command status strings to theme tints. The EmployeeStatus
 * `when` has no else branch, so every new status case needs its own branch here before this
 * compiles.
 */
package com.welderio.android.foundation.ui

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.EmployeeStatus
import com.welderio.android.foundation.ui.theme.DS

/** EmployeeStatus → DS tint。 */
fun EmployeeStatus.tint(): Color = when (this) {
    EmployeeStatus.Working, EmployeeStatus.Ready, EmployeeStatus.Completed -> DS.mint
    EmployeeStatus.WaitingApproval, EmployeeStatus.Monitoring -> DS.amber
    EmployeeStatus.Failed, EmployeeStatus.Offline, EmployeeStatus.DependencyFailed -> DS.red
    EmployeeStatus.Unassigned -> DS.inkA(0.45f)
    EmployeeStatus.WaitingDependency -> DS.cyan
}

/**
 * 任务/指令 PublicStatus -> DS tint（与 [statusColor] 不同：failed / unsupported
 * 为 amber，blocked 为 cyan，其余未列出的状态为淡墨色）。
 */
fun statusTint(status: String): Color = when (status) {
    "done" -> DS.mint
    "failed", "unsupported" -> DS.amber
    "dependency_failed" -> DS.red
    "claimed", "blocked" -> DS.cyan
    else -> DS.inkA(0.35f)
}
