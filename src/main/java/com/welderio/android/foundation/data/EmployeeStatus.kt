package com.welderio.android.foundation.data

/**
 * Presentation status for an Employee, synthesized by [EmployeeRuntimeFacts.compute].
 *
 * [l10nKey] is the localization key, [stable] a stable identifier and [filled] whether the
 * status is shown filled.
 */
enum class EmployeeStatus(val l10nKey: String, val stable: String, val filled: Boolean) {
    Working("empstatus.working", "working", true),
    WaitingDependency("empstatus.waiting_dependency", "waitingDependency", true),
    DependencyFailed("empstatus.dependency_failed", "dependencyFailed", true),
    WaitingApproval("empstatus.waiting_approval", "waitingApproval", true),
    Failed("empstatus.failed", "failed", true),
    Completed("empstatus.completed", "completed", true),
    Monitoring("empstatus.monitoring", "monitoring", true),
    Ready("empstatus.ready", "ready", true),
    Offline("empstatus.offline", "offline", true),
    /**
     * The only status not shown filled.
     */
    Unassigned("empstatus.unassigned", "unassigned", false),
    ;

    /**
     * Resolved through tr on every read, not stored.
     */
    val label: String get() = tr(l10nKey)

    /**
     * Only four raw values are recognized. Synthesized statuses like Failed never come from of, so
     * "completed" maps to Unassigned.
     */
    companion object {
        /** Intrinsic floor only — a linked runtime synthesizes above it. Unknown values map to Unassigned. */
        fun of(raw: String): EmployeeStatus = when (raw) {
            "working" -> Working
            "monitoring" -> Monitoring
            "ready" -> Ready
            "offline" -> Offline
            else -> Unassigned
        }
    }
}
