/*
 * Deserializes an acceptance-run payload, all fields optional, and derives one task list from
 * either a tasks array or a single task's top-level fields.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AcceptanceRunResponse(
    val id: String? = null,
    @SerialName("acceptance_test_id") val testId: String? = null,
    val status: String? = null,
    val text: String? = null,
    val tasks: List<AcceptanceTask> = emptyList(),
) {
    // Normalize a wrapped list ({ tasks: [...] }) or a single-task object into one list.
    val all: List<AcceptanceTask>
        get() = when {
            // A non-empty array wins over top-level fields.
            tasks.isNotEmpty() -> tasks
            // A null or blank id yields an empty list, and missing fields become empty strings.
            !id.isNullOrBlank() -> listOf(
                AcceptanceTask(
                    id = id,
                    testId = testId.orEmpty(),
                    status = status.orEmpty(),
                    text = text.orEmpty(),
                ),
            )
            else -> emptyList()
        }
}
