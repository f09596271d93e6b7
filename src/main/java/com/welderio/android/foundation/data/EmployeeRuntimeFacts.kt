package com.welderio.android.foundation.data

/**
 * This Employee's live runtime facts: the synthesized status, the Tasks it is running or blocked
 * on, the Tasks awaiting a blocking decision, its last terminal Task, its runtime label and
 * whether its device is shared ambiguously.
 */
data class EmployeeRuntimeFacts(
    val status: EmployeeStatus,
    val runningTasks: List<Command>,
    val blockedTasks: List<Command>,
    /** Blocked Tasks with no employee assigned yet. */
    val queueBlockedTasks: List<Command>,
    val awaitingTaskIds: Set<String>,
    val lastTerminal: Command?,
    val runtimeLabel: String?,
    val ambiguous: Boolean,
) {
    companion object {
        /**
         * Synthesizes the live status: the floor comes from the row's Worker status, Tasks are
         * grouped by employee and by `claimed_by == deviceId`, and precedence is
         * WaitingApproval > running > blocked > dispatch-blocked > terminal row.
         */
        fun compute(
            e: AIEmployee,
            employees: List<AIEmployee>,
            commands: List<Command>,
            feed: List<FeedItem>,
            agents: List<AgentEntry>,
        ): EmployeeRuntimeFacts {
            val base = EmployeeStatus.of(e.status)
            var status: EmployeeStatus

            // Worker-attributed Tasks (employee_id == e.id) are the exact lane. Tasks with a blank
            // employee_id but claimed by THIS Worker's device are included as well.
            val forEmployee = commands.filter { c -> c.employeeId?.trim()?.takeIf { it.isNotEmpty() } == e.id }

            // No linked runtime → intrinsic status only, plus any Worker-attributed stale claims.
            val deviceId = e.deviceId?.takeIf { it.isNotEmpty() }
            // Without a device, the row's own status is ignored and the result is always
            // Unassigned. It keeps this employee's claimed and blocked Tasks but has no queue,
            // awaiting set or label.
            if (deviceId == null) {
                val claimed = forEmployee.filter { it.status == "claimed" }
                val blocked = forEmployee.filter { it.isBlocked }
                return EmployeeRuntimeFacts(EmployeeStatus.Unassigned, claimed, blocked, emptyList(), emptySet(),
                    null, null, false,
                )
            }
            // Counts e itself when it is in employees, so a value above 1 means another employee
            // shares the device.
            val deviceCount = employees.count { it.deviceId == deviceId }

            // Tasks on this device without an employee id.
            val unclaimedOnDevice =
                commands.filter { c ->
                    c.claimedBy == deviceId && c.employeeId?.trim()?.takeIf { it.isNotEmpty() } == null
                }
            val forEmployeeIds = forEmployee.map { it.id }.toSet()
            // forEmployee comes first, and a device-only Task whose id already appears there is
            // dropped, so each id is counted once.
            val combined = forEmployee + unclaimedOnDevice.filter { it.id !in forEmployeeIds }
            val running = combined.filter { c -> c.status == "claimed" }
            // Most recently completed finished Task.
            val lastTerminal =
                combined
                    .filter { c -> c.isFinished }
                    .sortedBy { c ->
                        val iso = c.completedAt
                        // A null or unparseable completedAt sorts first as Long.MIN_VALUE, so
                        // lastOrNull picks the newest dated Task. sortedBy is stable, so among
                        // equal times the later list entry wins.
                        parseIso(iso) ?: Long.MIN_VALUE
                    }
                    .lastOrNull()

            // Ambiguous when the device is shared and a running or terminal Task has no employee.
            val runningHasNoEmployee = running.any { r -> r.employeeId?.trim()?.takeIf { it.isNotEmpty() } == null }
            val terminalHasNoEmployee =
                lastTerminal != null && (lastTerminal.employeeId?.trim()?.takeIf { it.isNotEmpty() } == null)
            val ambiguous = deviceCount > 1 && (runningHasNoEmployee || terminalHasNoEmployee)

            // Only employee-attributed Tasks count here; blocked device-only Tasks do not.
            val blocked = forEmployee.filter { it.isBlocked }
            // Tasks the Tasks Dispatcher hasn't assigned yet (employee_id == nil).
            val blockedUnassigned = commands.filter { c -> c.isBlocked && (c.employeeId?.trim()?.takeIf { it.isNotEmpty() } == null) }
            val decisionTaskIds =
                feed.filter { it.isBlockingDecision }.mapNotNull { it.taskId }.toSet()
            // Only decisions on this employee's combined Tasks count, and feed items without a
            // taskId are dropped.
            val awaiting = combined.map { it.id }.toSet().intersect(decisionTaskIds)

            // Runtime label: running Task, then newest finished Task, then the device, then the agent list.
            var label: String? =
                running.mapNotNull { r -> r.ranRuntime?.trim()?.takeIf { it.isNotEmpty() } }.firstOrNull()
            if (label == null) {
                label =
                    combined
                        .filter { c -> c.isFinished }
                        .sortedByDescending { c ->
                            val iso = c.completedAt
                            // Same fallback, descending: undated Tasks come last, and among equal
                            // times the earlier list entry is tried first.
                            parseIso(iso) ?: Long.MIN_VALUE
                        }
                        .mapNotNull { c -> c.ranRuntime?.trim()?.takeIf { it.isNotEmpty() } }
                        .firstOrNull()
            }
            // The device runtime wins over the agent list, and only the first agent on the same
            // device is used.
            if (label == null) {
                label =
                    (e.deviceRuntime?.trim()?.takeIf { it.isNotEmpty() }) ?: agents.firstOrNull { a -> a.device == deviceId }?.runtime
            }

            // Ladder (most-specific wins). A Task with a pending blocking decision is AWAITING
            // APPROVAL even if it finished Done. Blocks precede dispatch-blocked.
            status =
                when {
                    // Checked first so a pending decision outranks a Task that is still running.
                    awaiting.isNotEmpty() ->
                        EmployeeStatus.WaitingApproval
                    running.isNotEmpty() ->
                        EmployeeStatus.Working
                    blocked.isNotEmpty() ->
                        EmployeeStatus.WaitingDependency
                    // blockedUnassigned spans every command, not just this device, so it raises
                    // only Ready or Monitoring rows. Offline or Unassigned rows keep their floor.
                    blockedUnassigned.isNotEmpty() &&
                        (base == EmployeeStatus.Ready || base == EmployeeStatus.Monitoring) ->
                        EmployeeStatus.WaitingDependency
                    // Only Ready and Monitoring yield to the last terminal Task. For example, base
                    // Offline with a failed Task stays Offline, and unlisted terminal statuses
                    // keep base.
                    base == EmployeeStatus.Ready || base == EmployeeStatus.Monitoring -> // nothing running/blocked → let the last terminal Task show.
                        when (lastTerminal?.status) {
                            "failed" -> EmployeeStatus.Failed
                            "unsupported" -> EmployeeStatus.Failed
                            "dependency_failed" -> EmployeeStatus.DependencyFailed
                            "done" -> EmployeeStatus.Completed
                            else -> base
                        }
                    else ->
                        base
                }
            return EmployeeRuntimeFacts(status, running, blocked, blockedUnassigned, awaiting,
                lastTerminal, label, ambiguous,
            )
        }
    }
}
