/*
 * Holds one decoded acceptance task: id is required, the acceptance_test_id key maps to testId,
 * and absent fields become empty strings.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AcceptanceTask(
    val id: String,
    @SerialName("acceptance_test_id") val testId: String = "",
    val status: String = "",
    val text: String = "",
)
