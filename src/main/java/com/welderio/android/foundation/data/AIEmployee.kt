/*
 * Holds one AI employee record decoded by kotlinx.serialization from JSON with snake_case keys.
 * Its fields describe the template, the device, the runtime and the workspace assignment. The
 * computed members read only those fields to answer questions about assignment, readings, busyness
 * and workspace scope.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required. Every other key has a default, so a payload without status still decodes as
 * "unassigned".
 */
@Serializable
data class AIEmployee(
    val id: String,
    val name: String = "",
    @SerialName("template_id") val templateId: String = "",
    @SerialName("device_id") val deviceId: String? = null,
    val note: String? = null,
    @SerialName("data_hints") val dataHints: List<String>? = null,
    val template: AgentTemplate? = null,
    val status: String = "unassigned",
    @SerialName("device_alive") val deviceAlive: Boolean? = null,
    @SerialName("device_seconds_ago") val deviceSecondsAgo: Int? = null,
    @SerialName("device_current_task") val deviceCurrentTask: String? = null,
    @SerialName("device_current_task_id") val deviceCurrentTaskId: String? = null,
    @SerialName("done_today_on_device") val doneTodayOnDevice: Int? = null,
    @SerialName("device_permissions") val devicePermissions: Map<String, Boolean>? = null,
    @SerialName("device_permissions_pending") val devicePermissionsPending: List<String>? = null,
    @SerialName("device_runtime") val deviceRuntime: String? = null,
    @SerialName("runtime_fit") val runtimeFit: String? = null,
    @SerialName("device_tier") val deviceTier: String? = null,
    @SerialName("eligible_runtimes") val eligibleRuntimes: List<String>? = null,
    @SerialName("preferred_runtime") val preferredRuntime: String? = null,
    @SerialName("principal_id") val principalId: String? = null,
    @SerialName("assigned_workspaces") val assignedWorkspaces: List<String> = emptyList(),
    @SerialName("template_unknown") val templateUnknown: Boolean = false,
    val readiness: EmployeeReadiness? = null,
) {
    // This is true only for a non-null, non-empty deviceId, so an empty string counts as having no
    // device.
    val canTakeAssignment: Boolean
        get() = !deviceId.isNullOrEmpty()

    // This needs a status other than "unassigned" and a non-null deviceAlive. A deviceAlive of
    // false still counts as a reading.
    val hasReading: Boolean
        get() = status != "unassigned" && deviceAlive != null

    fun isBusy(): Boolean = status == "working"

    // An empty assignedWorkspaces list returns true here, while isAssignedTo returns false for
    // every workspace.
    fun isUnrestricted(): Boolean = assignedWorkspaces.isEmpty()

    // A null ws always gives false. Otherwise the match is exact string equality against the list.
    fun isAssignedTo(ws: String?): Boolean = ws != null && assignedWorkspaces.contains(ws)
}
