package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; every missing key falls back to its default, so a bare record
 * reads as a pending command with no history.
 */
@Serializable
data class Command(
    val id: String,
    val text: String = "",
    val status: String = "pending",
    @SerialName("issued_by") val issuedBy: String? = null,
    @SerialName("issued_at") val issuedAt: String? = null,
    @SerialName("claimed_by") val claimedBy: String? = null,
    @SerialName("claimed_at") val claimedAt: String? = null,
    val summary: String? = null,
    val error: String? = null,
    // Failure reason class and the suggested next step after a failed execution.
    @SerialName("failure_kind") val failureKind: String? = null,
    @SerialName("failure_next_step") val failureNextStep: String? = null,
    @SerialName("execution_id") val executionId: String? = null,
    val recoveries: Int? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("employee_id") val employeeId: String? = null,
    @SerialName("acceptance_test_id") val acceptanceTestId: String? = null,
    @SerialName("depends_on") val dependsOn: List<String>? = null,
    @SerialName("files_touched") val filesTouched: Boolean? = null,
    @SerialName("ran_runtime") val ranRuntime: String? = null,
    @SerialName("tried_runtimes") val triedRuntimes: List<String>? = null,
    val verdict: String? = null,
    @SerialName("last_failure") val lastFailure: String? = null,
    @SerialName("runtime_switches") val runtimeSwitches: Int? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    val control: String? = null,
    @SerialName("paused_at") val pausedAt: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("follow_ups") val followUps: List<String>? = null,
    @SerialName("next_actions") val nextActions: List<NextAction>? = null,
    @SerialName("result_summary") val resultSummary: ResultSummary? = null,
    @SerialName("continuation_state") val continuationState: String? = null,
    // Proposed follow-ups offered for the user to choose from.
    val choices: List<NextAction>? = null,
) {
    // Decided by the status string alone; completedAt and the other timestamps are not consulted.
    val isFinished: Boolean get() = CommandStatus.isFinished(status)

    // pausedAt is not consulted, so a paused command can still count as open.
    val isOpen: Boolean get() = CommandStatus.isOpen(status)

    // A command counts as paused once it carries a pause timestamp.
    val isPaused: Boolean get() = pausedAt != null

    // A done command ended well unless its verdict is PARTIAL_SUCCESS,
    // in which case it is a partial success instead.
    val endedWell: Boolean get() = status == "done" && verdict != "PARTIAL_SUCCESS"
    // For a "done" command exactly one of endedWell and partialSuccess holds, and a null verdict
    // counts as ended well. Any other status makes both false. Both matches are exact and
    // case-sensitive.
    val partialSuccess: Boolean get() = status == "done" && verdict == "PARTIAL_SUCCESS"
}
