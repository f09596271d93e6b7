/*
 * Groups an employee's permission gaps from a readiness reading into three lists, with derived
 * flags for blocking and for any gap.
 */
package com.welderio.android.foundation.data

/** 权限缺口分三桶：core（缺失的核心权限）、pending（待定权限）、skill（其余缺失权限）。 */
data class EmployeeGaps(
    val core: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
    val skill: List<String> = emptyList(),
) {
    // core 非空即视为被阻断。
    val blocked get() = core.isNotEmpty()
    // 任一桶非空即为 true。
    val any get() = core.isNotEmpty() || pending.isNotEmpty() || skill.isNotEmpty()
    // 与 blocked 一致。
    val showGrantExit get() = blocked

    companion object {
        /**
         * A null reading gives all-empty buckets, so blocked and any are both false.
         */
        fun of(r: EmployeeReadiness?): EmployeeGaps =
            if (r == null) EmployeeGaps() else EmployeeGaps(r.missingCorePerms, r.pendingPerms, r.missingPerms)
    }
}
